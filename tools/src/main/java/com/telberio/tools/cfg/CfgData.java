/*
 * Properties with typed reads: the default applies only when the key is missing, and getInt trims
 * the value and throws on non-numeric text.
 */
package com.telberio.tools.cfg;

import java.util.Properties;

/**
 * key=value 形式的配置数据
 */
public class CfgData extends Properties {

	private static final long serialVersionUID = 2117504011826213367L;

	public String getString(String key, String defaultValue) {
		return getProperty(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

}
