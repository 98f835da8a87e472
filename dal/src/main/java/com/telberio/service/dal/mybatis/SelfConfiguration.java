/*
 * Extends the MyBatis Configuration in two ways: every statement runs through SqlStatementHandler,
 * and mapper XML read from disk can be re-read when it changes. addMapperFile records each file's
 * modification time, and checkAndReloadMappers compares those times to re-parse changed files.
 * Before a re-parse, everything the file's namespace registered is removed, so the parse does not
 * collide with existing ids. Adding and reloading both lock the instance.
 */
package com.telberio.service.dal.mybatis;

import com.telberio.tools.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * 使用 SqlStatementHandler (sql日志, 慢sql诊断, 方言分页) 的 Configuration, 并可热加载 mapper 文件
 */
public class SelfConfiguration extends Configuration {

	static Logger logger = new Logger(SelfConfiguration.class);

	// mapper 文件 -> 读取时的修改时间
	private Map<String, Long> mapperFiles = new HashMap<String, Long>();

	@Override
	public StatementHandler newStatementHandler(Executor executor, MappedStatement mappedStatement,
			Object parameterObject, RowBounds rowBounds, ResultHandler resultHandler) {
		StatementHandler handler = new SqlStatementHandler(executor, mappedStatement, parameterObject, rowBounds, resultHandler);
		// pluginAll wraps the handler so configured plugins still apply to it.
		return (StatementHandler) interceptorChain.pluginAll(handler);
	}

	/**
	 * 方言已把 offset 写进分页sql, 结果集不再跳过 offset 行
	 */
	@Override
	public ResultSetHandler newResultSetHandler(Executor executor, MappedStatement mappedStatement,
			RowBounds rowBounds, ParameterHandler parameterHandler, ResultHandler resultHandler, BoundSql boundSql) {
		// Example: RowBounds(2, 2) reaches the result handler as RowBounds(0, 2), because the page
		// sql already starts at row 2. RowBounds.DEFAULT passes through unchanged.
		if (rowBounds != null && rowBounds != RowBounds.DEFAULT) {
			rowBounds = new RowBounds(0, rowBounds.getLimit());
		}
		return super.newResultSetHandler(executor, mappedStatement, rowBounds, parameterHandler, resultHandler, boundSql);
	}

	/**
	 * 读取(或重新读取) mapper 文件, 重新读取时先去掉它的命名空间原有的内容
	 */
	public synchronized void addMapperFile(File file) throws IOException {
		// Bytes are read once, so the namespace lookup and the parse both see the same content.
		byte[] xml = Files.readAllBytes(file.toPath());
		String resource = file.getAbsolutePath();
		if (mapperFiles.containsKey(resource)) {
			String namespace = new XPathParser(new ByteArrayInputStream(xml), true, variables, new XMLMapperEntityResolver())
					.evalNode("/mapper").getStringAttribute("namespace");
			statementNodesToParse.remove(namespace);
			removeNamespace(mappedStatements, namespace);
			removeNamespace(resultMaps, namespace);
			removeNamespace(parameterMaps, namespace);
			removeNamespace(keyGenerators, namespace);
			removeNamespace(caches, namespace);
			removeNamespace(sqlFragments, namespace);
			// Removing the resource lets XMLMapperBuilder parse it again instead of skipping it as
			// already loaded.
			loadedResources.remove(resource);
		}
		// The time is stored before parsing, so a file that fails to parse is not retried until it
		// changes again.
		mapperFiles.put(resource, file.lastModified());
		// sqlFragments is shared, so fragments from other mapper files stay reachable.
		new XMLMapperBuilder(new ByteArrayInputStream(xml), this, resource, sqlFragments).parse();
	}

	/**
	 * 去掉命名空间下的条目, 以及指向同一对象的短名
	 */
	private void removeNamespace(Map<String, ?> map, String namespace) {
		// MyBatis keeps entries under full ids and often short ids too. Removing by key catches
		// full ids such as a.B.insert, and collecting the values lets the short key insert, which
		// points at the same object, be removed below.
		Set<Object> removed = new HashSet<Object>();
		for (Iterator<? extends Map.Entry<String, ?>> it = map.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, ?> e = it.next();
			if (e.getKey().equals(namespace) || e.getKey().startsWith(namespace + ".")) {
				removed.add(e.getValue());
				it.remove();
			}
		}
		map.values().removeAll(removed);
	}

	/**
	 * 重新读取修改过的 mapper 文件
	 * @return 是否有重新读取
	 */
	public synchronized boolean checkAndReloadMappers() {
		boolean ret = false;
		// Iterates a copy, since addMapperFile writes to mapperFiles while the loop runs.
		for (Map.Entry<String, Long> e : new HashMap<String, Long>(mapperFiles).entrySet()) {
			File file = new File(e.getKey());
			// Any change in time triggers a reload. A deleted file reports 0 and then fails to
			// read; the failure is logged and its entry stays.
			if (file.lastModified() != e.getValue()) {
				try {
					addMapperFile(file);
					logger.info("Reload mapper: " + file);
					ret = true;
				}
				catch (Exception ex) {
					logger.error("Reload mapper " + file + " exception: " + ex, ex);
				}
			}
		}
		return ret;
	}

}
