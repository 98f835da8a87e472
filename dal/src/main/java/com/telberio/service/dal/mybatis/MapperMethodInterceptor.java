/*
 * Hooks around a mapper method call: beforeCall receives the arguments, and afterCall also
 * receives the call's original result.
 */
package com.telberio.service.dal.mybatis;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Mapper 方法的拦截器
 */
public interface MapperMethodInterceptor {

	public Object beforeCall(String msID, Object instance, Method method, List<Object> params);

	public Object afterCall(String msID, Object instance, Method method, List<Object> params, Object originalRet);

}
