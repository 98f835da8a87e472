/*
 * Loads env.cfg from the configuration root once, on first use of the class, into the shared
 * public env, which callers may read or change at run time. A load failure is logged and leaves
 * env with whatever was read before the failure.
 */
package com.telberio.tools.cfg;

import com.telberio.tools.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * 环境配置: 配置根目录下的 env.cfg (UTF-8), 文件不存在时为空
 */
public class EnvUtil {

	static Logger logger = new Logger(EnvUtil.class);

	public static CfgData env = new CfgData();

	static {
		File f = new File(CfgPath.getCfgPathRoot(), "env.cfg");
		if (f.exists()) {
			try {
				Reader reader = new InputStreamReader(new FileInputStream(f), "UTF-8");
				try {
					env.load(reader);
				}
				finally {
					reader.close();
				}
			}
			catch (Exception e) {
				logger.error("Load " + f.getAbsolutePath() + " exception: " + e, e);
			}
		}
	}

	public static String getValue(String key) {
		return env.getProperty(key);
	}

}
