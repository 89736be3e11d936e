package com.hs.frmwk.datasource;

import javax.sql.DataSource;

/**
 * Provides the data sources of the server (bound in JNDI under this interface's name)
 */
public interface DataSourceProvider
{
	/**
	 * Returns the default data source
	 */
	public DataSource getDefaultDataSource();

	/**
	 * Returns the data source of the given name
	 */
	public DataSource getDataSource(String name);
}
