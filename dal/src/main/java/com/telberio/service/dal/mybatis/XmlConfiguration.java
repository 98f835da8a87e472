package com.telberio.service.dal.mybatis;

import com.telberio.tools.cfg.EnvTools;
import com.telberio.tools.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.executor.keygen.KeyGenerator;
import org.apache.ibatis.executor.parameter.ParameterHandler;
import org.apache.ibatis.executor.resultset.ResultSetHandler;
import org.apache.ibatis.executor.statement.StatementHandler;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMap;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.session.AutoMappingBehavior;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.transaction.Transaction;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.apache.ibatis.type.TypeHandlerRegistry;

/**
 * Wraps the configuration parsed from one MyBatis XML file and forwards nearly every Configuration
 * call to it. Those calls need a successful loadConfig first, because config is null until then.
 */
public class XmlConfiguration extends Configuration {

	static Logger logger = new Logger(XmlConfiguration.class);
	
	private String name;
	private String xmlFile;
	private long lastUpdateTime;
	private SelfConfiguration config;
	private boolean readable = false;
	private boolean writeable = false;
	//配置是否加载成功的标记
	private boolean ready = false;
	
	/**
	 * Records only the path, the name and the file time; nothing is parsed until loadConfig.
	 * Example: "/cfg/dal/main.xml" gives "main", "a.b.xml" gives "a.b", and ".xml" stays whole
	 * because p must be above 0.
	 */
	public XmlConfiguration(String xmlFile){
		this.xmlFile = xmlFile;
		File f = new File(xmlFile);
		this.name = f.getName();
		int p = this.name.lastIndexOf(".");
		if(p>0){
			this.name = this.name.substring(0, p);
		}
		// File.lastModified returns 0 for a missing file, so that is not an error here; loadConfig
		// does not update this value.
		this.lastUpdateTime = f.lastModified();
	}
	
	public String getXmlFile() {
		return xmlFile;
	}

	public String getName() {
		return name;
	}	

	public boolean isReadable() {
		return readable;
	}

	public boolean isWriteable() {
		return writeable;
	}

	public Configuration getConfig() {
		return config;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * The answer comes entirely from the loaded config.
	 */
	public boolean checkAndReloadMappers(){
		return config.checkAndReloadMappers();
	}
	
	/**
	 * On any exception it logs, clears ready and returns false, and config keeps whatever it held
	 * before.
	 */
	public boolean loadConfig(){
		InputStream is = null;
		try{
			File f = new File(xmlFile);
			is = readMybatisXml(f);
			SelfXMLConfigBuilder parser = new SelfXMLConfigBuilder(is, null, null);
			parser.setMybatisConfigFile(xmlFile);
			config = parser.parse();
			// mode defaults to "wr" and is lower-cased, and each letter enables one side, so "r"
			// gives read-only and "W" write-only. The flags are only switched on here, never off.
			String mode = config.getVariables().getProperty("mode","wr").toLowerCase();
			if(mode.indexOf("w") >= 0){
				this.writeable = true;
			}
			if(mode.indexOf("r") >= 0){
				this.readable = true;
			}
			this.ready = true;
			return true;
		}catch(Exception e){
			logger.error("Load " + xmlFile + " exception: " + e, e);
			this.ready = false;
			return false;
		}finally{
			// Any error here is ignored, including is still being null after a failed read, so the
			// return value above stands.
			try{
				is.close();
			}catch(Exception e){
				
			}
		}
	}
	
	/**
	 * Returns the file's text as UTF-8 bytes with relative SYSTEM entity paths made absolute under
	 * the file's directory. The parser reads from memory and has no location to resolve them
	 * against. Every line is rejoined with "\r\n".
	 */
	private InputStream readMybatisXml(File xml) throws Exception {
		try{
			StringBuilder ret = new StringBuilder();
			String s = EnvTools.loadEnvContent(xml.getAbsolutePath(),"utf-8");
			BufferedReader reader = new BufferedReader(new StringReader(s));
			for(String line = reader.readLine(); line != null; line = reader.readLine()){
				//<!ENTITY new_line SYSTEM "classpath:ignore-readme.lis">
				if(line.trim().matches("\\[?<!ENTITY.*") && line.trim().matches(".*ENTITY\\s+[a-zA-Z0-9_\\-]+\\s+SYSTEM.*")){
					// Only the first double-quoted value on the line is taken as the entity path.
					int p1 = line.indexOf("\"");
					int p2 = line.indexOf("\"", p1+1);
					String path = line.substring(p1 + 1, p2);
					// A path with a colon after its first character, or one starting with "/", is
					// kept. Example: "inc/mappers.xml" in "/cfg/dal/main.xml" becomes
					// "/cfg/dal/inc/mappers.xml".
					if(path.indexOf(":") <= 0 && !path.startsWith("/")){
						// Backslashes become "/" so the joined path uses one separator on Windows.
						String parent = xml.getParentFile().getAbsolutePath().replaceAll("\\\\", "/");
						String abs_path = parent + "/" + path;
						line = line.substring(0, p1 + 1) + abs_path + line.substring(p2);
					}
				}
				ret.append(line).append("\r\n");
			}
			return new ByteArrayInputStream(ret.toString().getBytes("utf-8"));
		}catch(Exception e){
			// Printed and rethrown; loadConfig catches and logs it again.
			e.printStackTrace();
			throw e;
		}
	}
	
	@Override
	public String toString() {
		// Example: "main[wr]" for both sides, "main[r]" for read-only, "main[]" before any load.
		StringBuilder sb = new StringBuilder(name);
		sb.append("[");
		if(writeable){
			sb.append("w");
		}
		if(readable){
			sb.append("r");
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * hashCode and equals are those of the wrapped config, so they also need it loaded.
	 */
	@Override
	public int hashCode() {
		return config.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return config.equals(obj);
	}

	@Override
	public void addLoadedResource(String resource) {
		config.addLoadedResource(resource);
	}

	@Override
	public boolean isResourceLoaded(String resource) {
		return config.isResourceLoaded(resource);
	}

	@Override
	public Environment getEnvironment() {
		return config.getEnvironment();
	}

	@Override
	public void setEnvironment(Environment environment) {
		config.setEnvironment(environment);
	}

	@Override
	public AutoMappingBehavior getAutoMappingBehavior() {
		return config.getAutoMappingBehavior();
	}

	@Override
	public void setAutoMappingBehavior(AutoMappingBehavior autoMappingBehavior) {
		config.setAutoMappingBehavior(autoMappingBehavior);
	}

	@Override
	public boolean isLazyLoadingEnabled() {
		return config.isLazyLoadingEnabled();
	}

	@Override
	public void setLazyLoadingEnabled(boolean lazyLoadingEnabled) {
		config.setLazyLoadingEnabled(lazyLoadingEnabled);
	}

	@Override
	public boolean isAggressiveLazyLoading() {
		return config.isAggressiveLazyLoading();
	}

	@Override
	public void setAggressiveLazyLoading(boolean aggressiveLazyLoading) {
		config.setAggressiveLazyLoading(aggressiveLazyLoading);
	}
	
	public boolean isMultipleResultSetsEnabled() {
		return config.isMultipleResultSetsEnabled();
	}

	@Override
	public void setMultipleResultSetsEnabled(boolean multipleResultSetsEnabled) {
		config.setMultipleResultSetsEnabled(multipleResultSetsEnabled);
	}

	public boolean isUseGeneratedKeys() {
		return config.isUseGeneratedKeys();
	}

	@Override
	public void setUseGeneratedKeys(boolean useGeneratedKeys) {
		config.setUseGeneratedKeys(useGeneratedKeys);
	}

	public ExecutorType getDefaultExecutorType() {
		return config.getDefaultExecutorType();
	}

	@Override
	public void setDefaultExecutorType(ExecutorType defaultExecutorType) {
		config.setDefaultExecutorType(defaultExecutorType);
	}

	public boolean isCacheEnabled() {
		return config.isCacheEnabled();
	}

	@Override
	public void setCacheEnabled(boolean cacheEnabled) {
		config.setCacheEnabled(cacheEnabled);
	}

	public Integer getDefaultStatementTimeout() {
		return config.getDefaultStatementTimeout();
	}

	@Override
	public void setDefaultStatementTimeout(Integer defaultStatementTimeout) {
		config.setDefaultStatementTimeout(defaultStatementTimeout);
	}

	@Override
	public boolean isUseColumnLabel() {
		return config.isUseColumnLabel();
	}

	@Override
	public void setUseColumnLabel(boolean useColumnLabel) {
		config.setUseColumnLabel(useColumnLabel);
	}

	@Override
	public Properties getVariables() {
		return config.getVariables();
	}

	@Override
	public void setVariables(Properties variables) {
		config.setVariables(variables);
	}

	@Override
	public TypeHandlerRegistry getTypeHandlerRegistry() {
		return config.getTypeHandlerRegistry();
	}

	public TypeAliasRegistry getTypeAliasRegistry() {
		return config.getTypeAliasRegistry();
	}

	@Override
	public ObjectFactory getObjectFactory() {
		return config.getObjectFactory();
	}

	@Override
	public void setObjectFactory(ObjectFactory objectFactory) {
		config.setObjectFactory(objectFactory);
	}

	public ObjectWrapperFactory getObjectWrapperFactory() {
		return config.getObjectWrapperFactory();
	}

	@Override
	public void setObjectWrapperFactory(
			ObjectWrapperFactory objectWrapperFactory) {
		config.setObjectWrapperFactory(objectWrapperFactory);
	}

	@Override
	public MetaObject newMetaObject(Object object) {
		return config.newMetaObject(object);
	}

	public ParameterHandler newParameterHandler(MappedStatement mappedStatement,
			Object parameterObject, BoundSql boundSql) {
		return config.newParameterHandler(mappedStatement, parameterObject, boundSql);
	}

	public ResultSetHandler newResultSetHandler(Executor executor,
			MappedStatement mappedStatement, RowBounds rowBounds,
			ParameterHandler parameterHandler, ResultHandler resultHandler,
			BoundSql boundSql) {
		return config.newResultSetHandler(executor, mappedStatement, rowBounds, parameterHandler, resultHandler, 
				boundSql);
	}

	public StatementHandler newStatementHandler(Executor executor,
			MappedStatement mappedStatement, Object parameterObject,
			RowBounds rowBounds, ResultHandler resultHandler) {
		return config.newStatementHandler(executor, mappedStatement, parameterObject, rowBounds, resultHandler);
	}

	public Executor newExecutor(Transaction transaction) {
		return config.newExecutor(transaction);
	}

	public Executor newExecutor(Transaction transaction,
			ExecutorType executorType) {
		return config.newExecutor(transaction, executorType);
	}

	public void addKeyGenerator(String id, KeyGenerator keyGenerator) {
		config.addKeyGenerator(id, keyGenerator);
	}

	public Collection<String> getKeyGeneratorNames() {
		return config.getKeyGeneratorNames();
	}

	public Collection<KeyGenerator> getKeyGenerators() {
		return config.getKeyGenerators();
	}

	public KeyGenerator getKeyGenerator(String id) {
		return config.getKeyGenerator(id);
	}

	public boolean hasKeyGenerator(String id) {
		return config.hasKeyGenerator(id);
	}

	public void addCache(Cache cache) {
		config.addCache(cache);
	}

	public Collection<String> getCacheNames() {
		return config.getCacheNames();
	}

	public Collection<Cache> getCaches() {
		return config.getCaches();
	}

	public Cache getCache(String id) {
		return config.getCache(id);
	}

	public boolean hasCache(String id) {
		return config.hasCache(id);
	}

	public void addResultMap(ResultMap rm) {
		config.addResultMap(rm);
	}

	public Collection<String> getResultMapNames() {
		return config.getResultMapNames();
	}

	public Collection<ResultMap> getResultMaps() {
		return config.getResultMaps();
	}

	@Override
	public ResultMap getResultMap(String id) {
		return config.getResultMap(id);
	}

	@Override
	public boolean hasResultMap(String id) {
		return config.hasResultMap(id);
	}

	public void addParameterMap(ParameterMap pm) {
		config.addParameterMap(pm);
	}

	public Collection<String> getParameterMapNames() {
		return config.getParameterMapNames();
	}

	public Collection<ParameterMap> getParameterMaps() {
		return config.getParameterMaps();
	}

	public ParameterMap getParameterMap(String id) {
		return config.getParameterMap(id);
	}

	public boolean hasParameterMap(String id) {
		return config.hasParameterMap(id);
	}

	public void addMappedStatement(MappedStatement ms) {
		config.addMappedStatement(ms);
	}

	public Collection<String> getMappedStatementNames() {
		return config.getMappedStatementNames();
	}

	public Collection<MappedStatement> getMappedStatements() {
		return config.getMappedStatements();
	}

	@Override
	public MappedStatement getMappedStatement(String id) {
		return config.getMappedStatement(id);
	}

	@Override
	public Map<String, XNode> getSqlFragments() {
		return config.getSqlFragments();
	}

	@Override
	public void addInterceptor(Interceptor interceptor) {
		config.addInterceptor(interceptor);
	}

	public void addMappers(String packageName, Class superType) {
		config.addMappers(packageName, superType);
	}

	public void addMappers(String packageName) {
		config.addMappers(packageName);
	}

	@Override
	public <T> void addMapper(Class<T> type) {
		config.addMapper(type);
	}

	@Override
	public <T> T getMapper(Class<T> type, SqlSession sqlSession) {
		return config.getMapper(type, sqlSession);
	}

	@Override
	public boolean hasMapper(Class type) {
		return config.hasMapper(type);
	}

	public boolean hasStatement(String statementName) {
		return config.hasStatement(statementName);
	}

	@Override
	public void addStatementNodes(String namespace, List<XNode> nodes) {
		config.addStatementNodes(namespace, nodes);
	}

	@Override
	public void addResource(String namespace, String resource) {
		config.addResource(namespace, resource);
	}

	@Override
	public void addCacheRef(String namespace, String referencedNamespace) {
		config.addCacheRef(namespace, referencedNamespace);
	}

	public void buildAllStatements() {
		config.buildAllStatements();
	}

	/**
	 * True only after the latest loadConfig succeeded, unless changed through setReady.
	 */
	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}
	

}
