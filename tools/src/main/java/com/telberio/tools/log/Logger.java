/*
 * Thin wrapper around a java.util.logging logger named after the given class; info logs at INFO,
 * and every error form logs at SEVERE with the throwable attached when one is given.
 */
package com.telberio.tools.log;

import java.util.logging.Level;

/**
 * 日志: 交给 java.util.logging 输出
 */
public class Logger {

	private java.util.logging.Logger logger;

	public Logger(Class<?> clazz) {
		this.logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(Throwable e) {
		logger.log(Level.SEVERE, String.valueOf(e), e);
	}

	public void error(String message, Throwable e) {
		logger.log(Level.SEVERE, message, e);
	}

}
