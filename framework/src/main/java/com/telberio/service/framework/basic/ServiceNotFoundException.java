/*
 * Unchecked exception for a service name that could not be resolved, keeping the lookup failure as
 * its cause.
 */
package com.telberio.service.framework.basic;

public class ServiceNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 7387395441806862946L;

	public ServiceNotFoundException(String name, Throwable cause) {
		super("Service not found: " + name, cause);
	}

}
