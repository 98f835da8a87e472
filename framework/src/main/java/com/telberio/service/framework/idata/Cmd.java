/*
 * Base for request commands: cmd holds the service name bound from the request, and the @Transient
 * context is skipped by ClassHelper's field mapping.
 */
package com.telberio.service.framework.idata;

import com.telberio.service.framework.basic.ServiceContext;
import com.telberio.service.framework.utils.annotation.Transient;

/**
 * 请求绑定成的命令, cmd 为请求参数 cmd
 */
public class Cmd {

	protected String cmd;

	@Transient
	private ServiceContext serviceContext;

	public String getCmd() {
		return cmd;
	}

	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

}
