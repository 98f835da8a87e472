/*
 * The fallback service that managers return for empty or unknown names; its verify yields a
 * NON_SERVICE result that carries the requested command name.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;
import com.telberio.service.framework.idata.StatusCode;

public class NoneService extends Service<Cmd> {

	@Override
	protected Result verify(Cmd cmd) {
		return StatusCode.NON_SERVICE().newResult("无效的服务名： " + cmd.getCmd());
	}

	@Override
	protected Result execute(Cmd cmd) {
		return null;
	}
	
	@Override
	protected Cmd getCmd(ServiceContext rc)
	{
		return rc.getCmd(new Cmd());
	}

}
