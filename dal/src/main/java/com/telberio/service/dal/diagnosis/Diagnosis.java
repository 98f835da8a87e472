/*
 * Collects SqlLog records in a queue and has a single daemon thread hand them, one at a time, to a
 * SQLWriter. start creates that thread at most once. addLog drops records while no thread exists.
 * stop interrupts the thread, so take throws and the loop ends.
 */
package com.telberio.service.dal.diagnosis;

import com.telberio.tools.log.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * sql诊断: 后台线程把排队的慢sql记录写入日志文件
 */
public class Diagnosis {

	static Logger logger = new Logger(Diagnosis.class);

	private static BlockingQueue<SqlLog> logs = new LinkedBlockingQueue<SqlLog>();
	private static SQLWriter writer = new LogFileSQLWriter();
	private static Thread thread;

	public static synchronized void start() {
		if (thread != null) {
			return;
		}
		thread = new Thread("dal-diagnosis") {
			@Override
			public void run() {
				try {
					while (!isInterrupted()) {
						writer.write(logs.take());
					}
				}
				catch (InterruptedException e) {
					logger.info("Diagnosis stopped");
				}
			}
		};
		// Daemon, so a running drainer does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized void stop() {
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
	}

	public static void addLog(SqlLog log) {
		if (thread != null) {
			logs.offer(log);
		}
	}

}
