/*
 * Sink for SqlLog entries; the file implementation always returns 1.
 */
package com.telberio.service.dal.diagnosis;

public interface SQLWriter {

	public int write(SqlLog log);

}
