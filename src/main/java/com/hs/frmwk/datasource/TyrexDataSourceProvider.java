/*
 * Builds one JDBC data source from the "data-source" element of an Avalon configuration and
 * publishes it through JNDI. configure fills the fields, and initialize then reads them to create
 * a Tyrex EnabledDataSource from the driver class, driver name, user and password. initialize
 * binds that data source under the configured resource name when the name is non-empty, and binds
 * this provider under the DataSourceProvider interface name. start, stop and service do nothing.
 * Both getters return the single data source, whatever name is asked for.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.util.StringUtils;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;

import tyrex.resource.jdbc.xa.EnabledDataSource;

public class TyrexDataSourceProvider extends AbstractLogEnabled
	implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable 
{
	static Logger logger = Logger.getLogger(TyrexDataSourceProvider.class);
	
	private String driverClass = "";
	private String driverName = "";
	private String user = "";
	private String password = "";
	private int maxActive = 10;
	private int maxIdle = 10;
	private long minEvictableIdleTimeMillis = 600000;
	private long maxWait = 10000;
	private boolean testOnBorrow = false;
	private boolean testOnReturn = false;
	private boolean testWhileIdle = false;
	/**
	 * Null means no validation query, and an empty configured value is turned into null below.
	 */
	private String validationQuery = null;
	private boolean readOnly = false;
	private boolean autoCommit = true;
	private String resourceName = "";
	/**
	 * Stays null until initialize reaches its assignment, so the getters return null before
	 * initialize or when creating the Tyrex object fails.
	 */
	private DataSource dataSource = null;

	public void configure(Configuration configuration) throws ConfigurationException {
		logger.info("Configuring TyrexDataSourceProvider...");
		
		Configuration srcConf = configuration.getChild("data-source");
		// Avalon's getAttribute without a default throws ConfigurationException when the
		// "resource" attribute is absent, so the attribute is required.
		resourceName = srcConf.getAttribute("resource");
		
		// Each missing string element falls back to "" and then goes through
		// StringUtils.replaceByProperties.
		driverClass = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
		driverName = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
		user = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
		password = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));
		// The typed getters have no default, so a missing or unparsable element throws
		// ConfigurationException; these elements are required even though the fields have initial
		// values.
		maxActive = srcConf.getChild("maxActive").getValueAsInteger();
		maxIdle = srcConf.getChild("maxIdle").getValueAsInteger();
		
		minEvictableIdleTimeMillis = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong();
		maxWait = srcConf.getChild("maxWait").getValueAsLong();
		testOnBorrow = srcConf.getChild("testOnBorrow").getValueAsBoolean();
		testOnReturn = srcConf.getChild("testOnReturn").getValueAsBoolean();
		testWhileIdle = srcConf.getChild("testWhileIdle").getValueAsBoolean();
		validationQuery = srcConf.getChild("validationQuery").getValue();
		if ("".equals(validationQuery))
			validationQuery = null;
		readOnly = srcConf.getChild("readOnly").getValueAsBoolean();
		autoCommit = srcConf.getChild("autoCommit").getValueAsBoolean();
	}

	public void initialize() throws Exception {
		try {
			// The outer catch logs any failure as fatal and swallows it, so initialize does not
			// report errors to its caller.
			EnabledDataSource ds = new EnabledDataSource();
			ds.setDriverClassName(driverClass);
			ds.setDriverName(driverName);
			ds.setUser(user);
			ds.setPassword(password);
			// The field is set before any JNDI work, so a failed binding below still leaves the
			// data source available through the getters.
			dataSource = ds;
			// Bind the data source.
			if (!"".equals(resourceName)) {
				// If no InitialContext can be created, only a warning is logged and the resource
				// binding is skipped.
				InitialContext ctx = null;
				try {
					ctx = new InitialContext();
				}
				catch(Exception ne) {
					logger.warn("Cannot create InitialContext!", ne);
				}
				if (null != ctx) {
					try {
						// rebind replaces any object already bound under the same name, so running
						// initialize again does not fail on an existing binding.
						ctx.rebind(resourceName, dataSource);
					}
					catch (Exception ne) {
						logger.warn("Cannot bind data source!", ne);
					}
				}
			}

			try {
				InitialContext context = new InitialContext();
				// Exposes the provider itself for JNDI lookup by the interface's fully qualified
				// name; any failure here is silently ignored.
				context.rebind(DataSourceProvider.class.getName(), this);
			}
			catch (Exception e) { }
		}
		catch (Exception e) {
			logger.fatal("Error during creating a data source!", e);
		}
	}

	public void start() throws Exception {
	}

	public void stop() throws Exception {
	}

	public void service(ServiceManager manager) throws ServiceException {
	}

	public DataSource getDefaultDataSource() {
		return dataSource;
	}

	/**
	 * The name argument is ignored.
	 */
	public DataSource getDataSource(String name) {
		return getDefaultDataSource();
	}
}
