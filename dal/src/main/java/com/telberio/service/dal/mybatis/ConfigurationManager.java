/*
 * Keeps one process-wide registry of XmlConfiguration objects, one per .xml file directly under
 * CFG_ROOT_PATH, keyed by path. checkInit rescans the directory: a changed root drops everything,
 * new or modified files are loaded anew, and unchanged ready ones only reload their mappers. Files
 * that disappeared fall out because the map is rebuilt on each scan. getConfigs hands out only
 * ready entries, and all methods lock the single instance.
 */
package com.telberio.service.dal.mybatis;

import com.telberio.tools.cfg.CfgPath;
import com.telberio.tools.log.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 管理 CFG_ROOT_PATH 下的所有 MyBatis 配置文件, 每个 *.xml 一个 XmlConfiguration
 */
public class ConfigurationManager {

	static Logger logger = new Logger(ConfigurationManager.class);

	/**
	 * Public and mutable; checkInit compares it with loadedPath, so changing it forces a full
	 * reload on the next call.
	 */
	public static String CFG_ROOT_PATH = CfgPath.getCfgPathRoot() + "/dal";

	private static ConfigurationManager manager = new ConfigurationManager();

	public static ConfigurationManager getInstance() {
		return manager;
	}

	// 已加载的目录
	private String loadedPath;
	private Map<String, XmlConfiguration> configs = new LinkedHashMap<String, XmlConfiguration>();

	private ConfigurationManager() {
	}

	/**
	 * 第一次或目录改变时加载目录下的配置; 之后加载新增或修改过的配置文件, 并热加载修改过的 mapper
	 */
	public synchronized void checkInit() {
		if (!CFG_ROOT_PATH.equals(loadedPath)) {
			destory();
			loadedPath = CFG_ROOT_PATH;
		}
		File[] files = new File(loadedPath).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(".xml");
			}
		});
		if (files == null) {
			logger.error("DAL config path not found: " + new File(loadedPath).getAbsolutePath());
			return;
		}
		// Sorting by path fixes the order of configs, and DefaultDALImpl.findConfig takes the
		// first match in that order.
		Arrays.sort(files);
		Map<String, XmlConfiguration> loaded = new LinkedHashMap<String, XmlConfiguration>();
		for (File f : files) {
			XmlConfiguration xc = configs.get(f.getPath());
			// Any difference in modification time, older as well as newer, builds a fresh
			// XmlConfiguration.
			if (xc == null || xc.getLastUpdateTime() != f.lastModified()) {
				xc = new XmlConfiguration(f.getPath());
				if (xc.loadConfig()) {
					logger.info("Load DAL config: " + xc);
				}
			}
			else if (xc.isReady()) {
				xc.checkAndReloadMappers();
			}
			// A config that failed to load is stored as well; getConfigs filters it out through
			// isReady.
			loaded.put(f.getPath(), xc);
		}
		configs = loaded;
	}

	/**
	 * 加载成功的配置
	 */
	public synchronized List<XmlConfiguration> getConfigs() {
		List<XmlConfiguration> ret = new ArrayList<XmlConfiguration>();
		for (XmlConfiguration xc : configs.values()) {
			if (xc.isReady()) {
				ret.add(xc);
			}
		}
		return ret;
	}

	public synchronized void destory() {
		configs.clear();
		loadedPath = null;
	}

}
