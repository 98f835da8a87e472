/*
 * Eagerly created singleton registry that maps a statement string to at most one
 * MapperMethodInterceptor. Registering the same statement again replaces the earlier interceptor,
 * and looking up an unregistered statement returns null.
 */
package com.telberio.service.dal.mybatis;

import java.util.HashMap;
import java.util.Map;

/**
 * MapperMethodInterceptorManager
 */
public class MMM {

	private static MMM mmm = new MMM();

	public static MMM getInstance() {
		return mmm;
	}

	private Map<String, MapperMethodInterceptor> hInterceptors = new HashMap<String, MapperMethodInterceptor>();

	private MMM() {

	}

	public void registerMapperMethodInterceptor(String statement, MapperMethodInterceptor interceptor) {
		hInterceptors.put(statement, interceptor);
	}

	public void unregisterMapperMethodInterceptor(String statement) {
		hInterceptors.remove(statement);
	}

	public MapperMethodInterceptor getMapperMethodInterceptor(String statement) {
		return hInterceptors.get(statement);
	}

}
