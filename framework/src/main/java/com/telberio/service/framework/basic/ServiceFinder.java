/*
 * Resolves a service name to a Service class; callers treat null as not found.
 */
package com.telberio.service.framework.basic;

import com.telberio.service.framework.idata.Cmd;

public interface ServiceFinder {
	Class<Service<Cmd>> findServiceClass(String name);
}
