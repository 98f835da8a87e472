/*
 * Holds one SQL execution record, filled through setters and rendered as a single log line by
 * toString.
 */
package com.telberio.service.dal.diagnosis;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一条sql的执行记录
 */
public class SqlLog {

	private String app;
	private String sql;
	private String statement;
	private String traceId;
	private Date startTime;
	private Date endTime;
	/**
	 * Duration in milliseconds, as toString labels it.
	 */
	private int time;

	public void setApp(String app) {
		this.app = app;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public void setStatement(String statement) {
		this.statement = statement;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setTime(int time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// A local formatter per call, because SimpleDateFormat is not thread-safe. startTime and
		// endTime must both be set before toString is called.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		return "app=" + app + " statement=" + statement + " traceId=" + traceId + " start=" + sdf.format(startTime)
				+ " end=" + sdf.format(endTime) + " time=" + time + "ms sql=" + sql;
	}

}
