/*
 * Builds a map from simple name to class for every concrete Service found by walking the
 * file-system classpath roots. getAllServices asks the context class loader for each root
 * directory, and scan recurses into subfolders, turning folder paths into package names. Classes
 * are loaded without initialization. A class that fails to load is logged and skipped, so one bad
 * file does not stop the scan.
 */
package com.telberio.service.framework.utils;

import com.telberio.service.framework.basic.Service;
import com.telberio.service.framework.idata.Cmd;
import com.telberio.tools.log.Logger;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 扫描 classpath 中的目录 (web 应用的 classes), 找出所有可实例化的 Service, 以类的简单名为键
 */
public class ServiceScanner {

	static Logger logger = new Logger(ServiceScanner.class);

	public static Map<String, Class<Service<Cmd>>> getAllServices() {
		Map<String, Class<Service<Cmd>>> services = new ConcurrentHashMap<String, Class<Service<Cmd>>>();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			Enumeration<URL> roots = loader.getResources("");
			while (roots.hasMoreElements()) {
				URL root = roots.nextElement();
				// Roots inside jars use other protocols and are not scanned.
				if ("file".equals(root.getProtocol())) {
					scan(new File(root.toURI()), "", loader, services);
				}
			}
		}
		catch (Exception e) {
			logger.error("Scan services exception: " + e, e);
		}
		return services;
	}

	@SuppressWarnings("unchecked")
	private static void scan(File dir, String pkg, ClassLoader loader, Map<String, Class<Service<Cmd>>> services) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			String name = f.getName();
			if (f.isDirectory()) {
				// Folder names build the dotted package, so com/x/Echo.class gives the class name
				// com.x.Echo.
				scan(f, pkg + name + ".", loader, services);
			}
			else if (name.endsWith(".class")) {
				try {
					// Passing false skips static initializers while classes are only being
					// checked.
					Class<?> c = Class.forName(pkg + name.substring(0, name.length() - 6), false, loader);
					// The empty-name check excludes anonymous classes. Nested classes are keyed by
					// their simple name only, so two services sharing a simple name end with one
					// replacing the other.
					if (Service.class.isAssignableFrom(c) && !Modifier.isAbstract(c.getModifiers()) && c.getSimpleName().length() > 0) {
						services.put(c.getSimpleName(), (Class<Service<Cmd>>) c);
					}
				}
				catch (Throwable e) {
					logger.error("Load class " + pkg + name + " exception: " + e);
				}
			}
		}
	}

}
