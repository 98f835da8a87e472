/*
 * Walks the directory tree under root/subpkg and maps each JSP file's base name to its path
 * relative to root. For example, a/b.jsp inside subpkg is stored under key b as subpkg/a/b.jsp,
 * using the platform separator.
 */
package com.telberio.service.framework.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Map;

public class JspServiceScanner {

	public static Map<String,String> getAllJspServices(String root,String subpkg) {
		Map<String, String> jspMap = new HashMap<String, String>();
		// A missing path, or one that is not a directory, yields an empty map.
		getFileMapInPath(root + File.separator + subpkg, subpkg, true, jspMap);
		return jspMap;
	}

	private static void getFileMapInPath(String path, String pkgName, final boolean recursive,
			Map<String, String> storeMap) {
		File dir = new File(path);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] dirfiles = dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return (recursive && file.isDirectory()) || file.getName().endsWith(".jsp");
			}
		});

		for (File file : dirfiles) {
			if (file.isDirectory()) {
				getFileMapInPath(file.getAbsolutePath(), pkgName + File.separator + file.getName(), recursive, storeMap);
			} else {
				// Drops the four-character .jsp suffix; two files with the same base name in
				// different folders share one key, so only one of them is kept.
				String className = file.getName().substring(0, file.getName().length() - 4);
				storeMap.put(className, pkgName + File.separator + file.getName());
			}
		}
	}
}
