/*
 * Runtime-retained annotation on types whose required name, per its comment, matches the JSON name
 * of that class.
 */
package com.telberio.service.framework.utils.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.TYPE})  
@Retention(value = RetentionPolicy.RUNTIME) 
public @interface Transfer {
	//对应指定类的json的name
	public String name();
}
