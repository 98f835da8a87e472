/*
 * Implements DAL on MyBatis. getMapper returns a JDK proxy, and each call is routed to one
 * XmlConfiguration chosen by access mode and command type. The call then runs through a MyBatis
 * mapper whose session reuses one executor per Configuration. Each executor holds its own
 * connection with auto-commit off, so writes persist only after commit, and commit, rollback and
 * close walk the executors in first-use order. An interceptor registered in MMM can answer before
 * the call or change the result after it. The config list is taken once in the constructor.
 */
package com.telberio.service.dal.mybatis;

import com.telberio.service.dal.DAL;
import com.telberio.service.dal.DALMode;
import com.telberio.service.dal.annotation.AutoIncrementPrimaryKey;
import com.telberio.service.dal.annotation.Flush;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.defaults.DefaultSqlSession;

/**
 * DAL 的实现: 按读写模式为每个语句选择配置, 每个用到的配置一个不自动提交的会话
 */
public class DefaultDALImpl implements DAL {

	private DALMode mode = DALMode.AUTO;
	private List<XmlConfiguration> configs;
	/**
	 * One executor per Configuration used so far; LinkedHashMap keeps commit and rollback in
	 * first-use order.
	 */
	private Map<Configuration, Executor> executors = new LinkedHashMap<Configuration, Executor>();

	public DefaultDALImpl() {
		ConfigurationManager.getInstance().checkInit();
		configs = ConfigurationManager.getInstance().getConfigs();
	}

	@Override
	public void setAccessMode(DALMode mode) {
		this.mode = mode;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T getMapper(final Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// equals, hashCode and toString run on the handler object itself and never reach
				// MyBatis.
				if (method.getDeclaringClass() == Object.class) {
					return method.invoke(this, args);
				}
				return call(type, proxy, method, args);
			}
		});
	}

	private Object call(Class<?> type, Object proxy, Method method, Object[] args) throws Throwable {
		// Statement id is the interface name plus the method name, for example
		// com.telberio.service.dal.ItemMapper.count, so overloaded methods share one id.
		String statement = type.getName() + "." + method.getName();
		List<Object> params = args == null ? new ArrayList<Object>() : Arrays.asList(args);
		MapperMethodInterceptor interceptor = MMM.getInstance().getMapperMethodInterceptor(statement);
		if (interceptor != null) {
			Object ret = interceptor.beforeCall(statement, proxy, method, params);
			// A non-null answer from beforeCall skips the database and afterCall. A null answer
			// lets the call proceed.
			if (ret != null) {
				return ret;
			}
		}
		XmlConfiguration xc = findConfig(statement);
		Configuration config = xc.getConfig();
		Executor executor = getExecutor(config);
		Object ret;
		try {
			// A new non-autocommit DefaultSqlSession wraps the cached executor on every call, so
			// all calls to one config share its connection and transaction.
			ret = method.invoke(config.getMapper(type, new DefaultSqlSession(config, executor, false)), args);
		}
		catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the mapper's own exception.
			throw e.getTargetException();
		}
		if (method.isAnnotationPresent(Flush.class)) {
			// Pushes pending statements out now, so an error such as a duplicate key is raised at
			// this call.
			executor.flushStatements();
		}
		// Only inserts that take exactly one argument get their generated key copied back.
		if (args != null && args.length == 1 && config.getMappedStatement(statement).getSqlCommandType() == SqlCommandType.INSERT) {
			setAutoIncrementPrimaryKey(executor, args[0]);
		}
		if (interceptor != null) {
			ret = interceptor.afterCall(statement, proxy, method, params, ret);
		}
		return ret;
	}

	/**
	 * MASTER 选可写的配置, SLAVE 选可读的配置, AUTO 查询选可读的, 其余选可写的
	 */
	private XmlConfiguration findConfig(String statement) {
		for (XmlConfiguration xc : configs) {
			if (xc.hasStatement(statement)) {
				boolean write = mode == DALMode.MASTER
						|| (mode == DALMode.AUTO && xc.getMappedStatement(statement).getSqlCommandType() != SqlCommandType.SELECT);
				if (write ? xc.isWriteable() : xc.isReadable()) {
					return xc;
				}
			}
		}
		throw new RuntimeException("No " + mode + " configuration holds the statement: " + statement);
	}

	private Executor getExecutor(Configuration config) throws Exception {
		Executor executor = executors.get(config);
		if (executor == null) {
			Environment env = config.getEnvironment();
			// The connection is opened with autoCommit false and stays with this executor until
			// close.
			executor = config.newExecutor(env.getTransactionFactory().newTransaction(env.getDataSource().getConnection(), false));
			executors.put(config, executor);
		}
		return executor;
	}

	/**
	 * 把自增主键的值写入参数对象中标注了 @AutoIncrementPrimaryKey 的字段
	 */
	private void setAutoIncrementPrimaryKey(Executor executor, Object param) throws Exception {
		// Walks up the superclass chain; only the first annotated field found is set.
		for (Class<?> c = param.getClass(); c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.isAnnotationPresent(AutoIncrementPrimaryKey.class)) {
					// Flushing first makes the insert run on this connection before
					// LAST_INSERT_ID, a per-connection MySQL value, is read.
					executor.flushStatements();
					Statement st = executor.getTransaction().getConnection().createStatement();
					try {
						ResultSet rs = st.executeQuery("SELECT LAST_INSERT_ID()");
						rs.next();
						f.setAccessible(true);
						// int or Integer fields receive getInt; every other field type receives a
						// Long.
						boolean isInt = f.getType() == int.class || f.getType() == Integer.class;
						f.set(param, isInt ? (Object) rs.getInt(1) : (Object) rs.getLong(1));
					}
					finally {
						st.close();
					}
					return;
				}
			}
		}
	}

	@Override
	public void commit() {
		try {
			for (Executor executor : executors.values()) {
				// The first exception stops the loop and is rethrown unchecked; executors after it
				// are not committed.
				executor.commit(true);
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Commit exception: " + e, e);
		}
	}

	@Override
	public void rollback() {
		try {
			for (Executor executor : executors.values()) {
				executor.rollback(true);
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Rollback exception: " + e, e);
		}
	}

	/**
	 * 关闭所有会话, 未提交的写入回滚
	 */
	@Override
	public void close() {
		for (Executor executor : executors.values()) {
			// close(true) asks MyBatis to roll back before closing.
			executor.close(true);
		}
		// Once cleared, the same DAL opens fresh executors on its next call.
		executors.clear();
	}

}
