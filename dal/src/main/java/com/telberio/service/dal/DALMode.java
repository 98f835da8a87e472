/*
 * Access modes that a caller passes to DAL.setAccessMode.
 */
package com.telberio.service.dal;

public enum DALMode {
	SLAVE, MASTER, AUTO;

}
