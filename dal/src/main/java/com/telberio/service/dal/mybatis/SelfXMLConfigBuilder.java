/*
 * Parses a MyBatis configuration XML into a SelfConfiguration. parse reads the sections in a fixed
 * order: type aliases, plugins, object factories, properties, settings, the selected environment,
 * type handlers and finally mappers. Any failure is wrapped in a BuilderException. A mapper whose
 * resource names a file beside the configuration file is read through
 * SelfConfiguration.addMapperFile so it can be reloaded. This requires setMybatisConfigFile to be
 * called before parse. Any other mapper comes from the classpath or a URL.
 */
package com.telberio.service.dal.mybatis;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

import org.apache.ibatis.builder.BaseBuilder;
import org.apache.ibatis.builder.BuilderException;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.builder.xml.XMLMapperEntityResolver;
import org.apache.ibatis.datasource.DataSourceFactory;
import org.apache.ibatis.executor.ErrorContext;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.parsing.XPathParser;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.session.AutoMappingBehavior;
import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.transaction.TransactionFactory;
import org.apache.ibatis.type.TypeHandler;

/**
 * 按 MyBatis 3.0.4 的方式读取配置文件, 但读入 SelfConfiguration。
 * mapper 的 resource 是配置文件旁边的文件时从文件读取(可热加载), 否则从 classpath 读取。
 */
public class SelfXMLConfigBuilder extends BaseBuilder {

	private XPathParser parser;
	private String environment;
	private File mybatisConfigFile;

	public SelfXMLConfigBuilder(InputStream inputStream, String environment, Properties props) {
		super(new SelfConfiguration());
		// Labels errors raised on this thread during parsing with this resource.
		ErrorContext.instance().resource("SQL Mapper Configuration");
		// A null props becomes an empty Properties on the configuration; the parser below still
		// receives the original props.
		this.configuration.setVariables(props == null ? new Properties() : props);
		this.environment = environment;
		// Validating parse, with the MyBatis entity resolver supplying the DTD.
		this.parser = new XPathParser(inputStream, true, props, new XMLMapperEntityResolver());
	}

	public void setMybatisConfigFile(String mybatisConfigFile) {
		this.mybatisConfigFile = new File(mybatisConfigFile);
	}

	public SelfConfiguration parse() {
		XNode root = parser.evalNode("/configuration");
		try {
			// An entry without an alias registers the class under the alias MyBatis derives for
			// it.
			for (XNode child : children(root.evalNode("typeAliases"))) {
				String alias = child.getStringAttribute("alias");
				Class<?> clazz = Resources.classForName(child.getStringAttribute("type"));
				if (alias == null) {
					typeAliasRegistry.registerAlias(clazz);
				}
				else {
					typeAliasRegistry.registerAlias(alias, clazz);
				}
			}
			for (XNode child : children(root.evalNode("plugins"))) {
				// Each plugin is built by its no-arg constructor and receives its child properties
				// before it is added.
				Interceptor interceptor = (Interceptor) resolveClass(child.getStringAttribute("interceptor")).newInstance();
				interceptor.setProperties(child.getChildrenAsProperties());
				configuration.addInterceptor(interceptor);
			}
			XNode node = root.evalNode("objectFactory");
			if (node != null) {
				ObjectFactory factory = (ObjectFactory) resolveClass(node.getStringAttribute("type")).newInstance();
				factory.setProperties(node.getChildrenAsProperties());
				configuration.setObjectFactory(factory);
			}
			node = root.evalNode("objectWrapperFactory");
			if (node != null) {
				configuration.setObjectWrapperFactory((ObjectWrapperFactory) resolveClass(node.getStringAttribute("type")).newInstance());
			}
			// Sections above were resolved with only the constructor props; from here on the
			// parser uses the merged variables.
			propertiesElement(root.evalNode("properties"));
			settingsElement(root.evalNode("settings"));
			environmentsElement(root.evalNode("environments"));
			for (XNode child : children(root.evalNode("typeHandlers"))) {
				Class<?> javaType = resolveClass(child.getStringAttribute("javaType"));
				String jdbcType = child.getStringAttribute("jdbcType");
				TypeHandler handler = (TypeHandler) resolveClass(child.getStringAttribute("handler")).newInstance();
				if (jdbcType == null) {
					typeHandlerRegistry.register(javaType, handler);
				}
				else {
					typeHandlerRegistry.register(javaType, resolveJdbcType(jdbcType), handler);
				}
			}
			mapperElement(root.evalNode("mappers"));
		}
		catch (Exception e) {
			throw new BuilderException("Error parsing SQL Mapper Configuration. Cause: " + e, e);
		}
		return (SelfConfiguration) configuration;
	}

	/**
	 * Lets absent optional sections iterate as empty.
	 */
	private static Iterable<XNode> children(XNode node) {
		return node == null ? java.util.Collections.<XNode> emptyList() : node.getChildren();
	}

	private void propertiesElement(XNode context) throws Exception {
		if (context != null) {
			Properties defaults = context.getChildrenAsProperties();
			String resource = context.getStringAttribute("resource");
			String url = context.getStringAttribute("url");
			if (resource != null) {
				defaults.putAll(Resources.getResourceAsProperties(resource));
			}
			else if (url != null) {
				defaults.putAll(Resources.getUrlAsProperties(url));
			}
			// Passed-in variables are copied last and override the others. Example: name=x from
			// the resource and name=y passed in gives y.
			defaults.putAll(configuration.getVariables());
			parser.setVariables(defaults);
			configuration.setVariables(defaults);
		}
	}

	private void settingsElement(XNode context) {
		if (context != null) {
			Properties props = context.getChildrenAsProperties();
			// Absent settings fall back to the defaults written here, for example cacheEnabled
			// true, useGeneratedKeys false and executor SIMPLE.
			configuration.setAutoMappingBehavior(AutoMappingBehavior.valueOf(stringValueOf(props.getProperty("autoMappingBehavior"), "PARTIAL")));
			configuration.setCacheEnabled(booleanValueOf(props.getProperty("cacheEnabled"), true));
			configuration.setLazyLoadingEnabled(booleanValueOf(props.getProperty("lazyLoadingEnabled"), false));
			configuration.setAggressiveLazyLoading(booleanValueOf(props.getProperty("aggressiveLazyLoading"), true));
			configuration.setMultipleResultSetsEnabled(booleanValueOf(props.getProperty("multipleResultSetsEnabled"), true));
			configuration.setUseColumnLabel(booleanValueOf(props.getProperty("useColumnLabel"), true));
			configuration.setUseGeneratedKeys(booleanValueOf(props.getProperty("useGeneratedKeys"), false));
			configuration.setDefaultExecutorType(ExecutorType.valueOf(stringValueOf(props.getProperty("defaultExecutorType"), "SIMPLE")));
			configuration.setDefaultStatementTimeout(integerValueOf(props.getProperty("defaultStatementTimeout"), null));
		}
	}

	private void environmentsElement(XNode context) throws Exception {
		if (context != null) {
			// Without an explicit id, the default attribute picks the environment. Only the child
			// with a matching id is built, and if none matches no Environment is set.
			if (environment == null) {
				environment = context.getStringAttribute("default");
			}
			for (XNode child : context.getChildren()) {
				if (environment.equals(child.getStringAttribute("id"))) {
					XNode tx = child.evalNode("transactionManager");
					TransactionFactory txFactory = (TransactionFactory) resolveClass(tx.getStringAttribute("type")).newInstance();
					txFactory.setProperties(tx.getChildrenAsProperties());
					XNode ds = child.evalNode("dataSource");
					DataSourceFactory dsFactory = (DataSourceFactory) resolveClass(ds.getStringAttribute("type")).newInstance();
					dsFactory.setProperties(ds.getChildrenAsProperties());
					configuration.setEnvironment(new Environment.Builder(environment).transactionFactory(txFactory)
							.dataSource(dsFactory.getDataSource()).build());
				}
			}
		}
	}

	private void mapperElement(XNode parent) throws Exception {
		SelfConfiguration config = (SelfConfiguration) configuration;
		for (XNode child : children(parent)) {
			String resource = child.getStringAttribute("resource");
			String url = child.getStringAttribute("url");
			// resource is tried relative to the configuration file's directory. For example,
			// /cfg/dal/main.xml with resource inc/ItemMapper.xml gives
			// /cfg/dal/inc/ItemMapper.xml.
			File file = resource == null || mybatisConfigFile == null ? null : new File(mybatisConfigFile.getParentFile(), resource);
			if (file != null && file.isFile()) {
				ErrorContext.instance().resource(file.getAbsolutePath());
				config.addMapperFile(file);
			}
			else {
				String location = resource != null ? resource : url;
				ErrorContext.instance().resource(location);
				// Falls back to resource on the classpath; url is used only when resource is
				// absent.
				InputStream is = resource != null ? Resources.getResourceAsStream(resource) : Resources.getUrlAsStream(url);
				// Passes the configuration's sqlFragments so includes resolve across mapper files.
				new XMLMapperBuilder(is, configuration, location, configuration.getSqlFragments()).parse();
			}
		}
	}

}
