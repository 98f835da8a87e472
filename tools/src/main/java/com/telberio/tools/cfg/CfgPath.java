package com.telberio.tools.cfg;

import java.io.File;

/**
 * 配置和日志的根目录: 系统属性 cfg.path (默认 appcfg) 和 log.path (默认 logs)
 */
public class CfgPath {

	public static String getCfgPathRoot() {
		// The relative default resolves against the working directory.
		return System.getProperty("cfg.path", "appcfg");
	}

	public static String getLogPathRoot() {
		String path = System.getProperty("log.path", "logs");
		// Runs on every call, and a failure to create the directory is not reported.
		new File(path).mkdirs();
		return path;
	}

}
