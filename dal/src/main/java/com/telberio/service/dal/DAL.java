/*
 * Closeable data-access handle that switches access mode, commits or rolls back, and hands out
 * typed mappers.
 */
package com.telberio.service.dal;

import java.io.Closeable;

public interface DAL extends Closeable {

	void close();

	public void setAccessMode(DALMode mode);

	public void rollback();

	public void commit();

	public <T> T getMapper(Class<T> type);

}
