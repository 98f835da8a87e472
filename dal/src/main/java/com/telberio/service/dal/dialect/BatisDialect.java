/*
 * Picks the paging Dialect from the MyBatis configuration variable dialect. The variable holds a
 * class name that is instantiated by reflection, and MySQLDialect is used when it is unset.
 */
package com.telberio.service.dal.dialect;

import org.apache.ibatis.session.Configuration;

public class BatisDialect {

	/**
	 * 配置属性 dialect 指定的方言类, 未指定时为 MySQL
	 */
	public static Dialect getDialect(Configuration configuration) {
		String name = configuration.getVariables().getProperty("dialect");
		if (name == null) {
			return new MySQLDialect();
		}
		try {
			// Surrounding whitespace is trimmed, and the class needs a public no-arg constructor.
			return (Dialect) Class.forName(name.trim()).newInstance();
		}
		catch (Exception e) {
			throw new RuntimeException("Invalid dialect: " + name, e);
		}
	}

}
