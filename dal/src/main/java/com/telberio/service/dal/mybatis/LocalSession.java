/*
 * Keeps one DefaultDALImpl per thread. createDAL() creates it lazily and then reuses it, while
 * closeDAL() closes it and clears the slot so the next call starts fresh.
 */
package com.telberio.service.dal.mybatis;

import com.telberio.service.dal.DAL;
import com.telberio.tools.log.Logger;

public class LocalSession {

	static Logger logger = new Logger(LocalSession.class);

	private LocalSession() {
	}

	static ThreadLocal<DAL> local = new ThreadLocal<DAL>();

	public static DAL createDAL() {
		DAL dal = local.get();
		if (dal == null) {
			dal = new DefaultDALImpl();
			local.set(dal);
		}
		return dal;
	}

	public static void closeDAL() {
		DAL dal = local.get();
		if (dal != null) {
			dal.close();
		}
		local.remove();
	}

}
