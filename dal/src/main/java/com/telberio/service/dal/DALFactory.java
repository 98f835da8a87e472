/*
 * Loading this class initialises the shared configuration and starts diagnosis once. After that,
 * each createDAL() returns a new DefaultDALImpl, and destory() stops diagnosis before tearing down
 * the configuration.
 */
package com.telberio.service.dal;

import com.telberio.service.dal.diagnosis.Diagnosis;
import com.telberio.service.dal.mybatis.ConfigurationManager;
import com.telberio.service.dal.mybatis.DefaultDALImpl;

public class DALFactory {

	static {
		ConfigurationManager.getInstance().checkInit();
		Diagnosis.start();
	}

	public static DAL createDAL() {
		return new DefaultDALImpl();
	}

	/**
	 * 设置xml配置文件的根路径
	 * 
	 * @param path
	 */
	public static void setXmlPath(String path) {
		ConfigurationManager.CFG_ROOT_PATH = path;
	}

	public static void destory() {
		Diagnosis.stop();
		ConfigurationManager.getInstance().destory();
	}

}
