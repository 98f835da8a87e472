package com.telberio.service.dal.dialect;

/**
 * MySQL (MariaDB) 方言: limit offset,count
 */
public class MySQLDialect implements Dialect {

	@Override
	public String getLimitString(String sql, int offset, int limit) {
		return sql + " limit " + offset + "," + limit;
	}

}
