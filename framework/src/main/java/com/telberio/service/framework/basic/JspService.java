/*
 * A Service whose own checks do nothing: verify returns null and execute returns an empty Result,
 * while jspServicePath holds the page path that ServiceManagerCenter assigns to each instance.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;
import com.telberio.service.framework.idata.Result;

public class JspService extends Service<Cmd> {
	private String jspServicePath;

	public String getJspServicePath() {
		return jspServicePath;
	}

	public void setJspServicePath(String jspServicePath) {
		this.jspServicePath = jspServicePath;
	}

	@Override
	protected Result verify(Cmd cmd) {
		return null;
	}

	@Override
	protected Result execute(Cmd cmd) {
		return new Result();
	}
	
	/**
	 * Makes the inherited annotation checks public, so page code can run them on any Cmd.
	 */
	public Result jspPageDefaultVerify(Cmd cmd)
	{
		return super.doDefaultVerify(cmd);
	}
}
