/*
 * Contract for turning a query into one page of rows by offset and limit.
 */
package com.telberio.service.dal.dialect;

/**
 * 数据库方言: 生成分页sql
 */
public interface Dialect {

	public String getLimitString(String sql, int offset, int limit);

}
