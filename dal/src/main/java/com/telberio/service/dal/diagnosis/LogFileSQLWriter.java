/*
 * Appends each SQL log entry as a single line to a per-day file under the configured log root,
 * named longsql_ plus the yyyy-MM-dd date.
 */
package com.telberio.service.dal.diagnosis;

import com.telberio.tools.cfg.CfgPath;
import com.telberio.tools.log.Logger;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileSQLWriter implements SQLWriter {

	static Logger logger = new Logger(LogFileSQLWriter.class);

	@Override
	public int write(SqlLog log) {
		String s = log.toString();
		// Every CR and LF becomes a space, so a multi-line entry stays on one line of the file.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\r' || c == '\n') {
				sb.append(" ");
			}
			else {
				sb.append(c);
			}
		}
		writeFile(sb.toString());
		return 1;
	}

	/**
	 * Synchronized so concurrent appends don't interleave; I/O failures are only logged, and
	 * write() still returns 1.
	 */
	private synchronized void writeFile(String s) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			File logfile = new File(CfgPath.getLogPathRoot() + "/longsql_" + sdf.format(new Date()) + ".log");
			RandomAccessFile raf = new RandomAccessFile(logfile, "rw");
			try {
				raf.seek(logfile.length());
				raf.write((s + "\r\n").getBytes());
			}
			finally {
				raf.close();
			}
		}
		catch (Exception e) {
			logger.error(e);
		}

	}

}
