/*
 * String helpers; escapeXml replaces & first, so the entities it adds are not escaped again.
 */
package com.telberio.tools.utils;

public class XUtils {

	/**
	 * XML 转义, null 返回 ""
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

}
