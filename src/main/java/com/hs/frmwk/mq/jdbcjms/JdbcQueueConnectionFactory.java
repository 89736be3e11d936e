package com.hs.frmwk.mq.jdbcjms;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Statement;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;

/**
 * This is the <B><I>javax.jms.QueueConnectionFactory</I></B> of the JDBC JMS
 * provider. A <B><I>QueueSource</I></B> creates it by its class name (then
 * the database is the HSQLDB of the system properties
 * <B><I>com.hs.frmwk.mq.jdbcjms.JdbcQueueConnectionFactory.url/user/password</I></B>,
 * by default <B><I>jdbc:hsqldb:file:work/mq/jdbcjms</I></B>) or finds it in
 * JNDI, bound with its data source.
 * <p>
 * Before the first connection, the queue tables of <B><I>jdbcjms.sql</I></B>
 * are created if missing.
 */
public class JdbcQueueConnectionFactory implements QueueConnectionFactory {
	static Logger logger = Logger.getLogger(JdbcQueueConnectionFactory.class);

	private static final String PROP_PREFIX = JdbcQueueConnectionFactory.class.getName();
	private static final String SCHEMA = "jdbcjms.sql";

	private DataSource dataSource = null;
	private boolean schemaCreated = false;

	/**
	 * Uses the HSQLDB database named by the system properties.
	 */
	public JdbcQueueConnectionFactory() {
		JDBCDataSource hsqlds = new JDBCDataSource();
		hsqlds.setUrl(System.getProperty(PROP_PREFIX + ".url", "jdbc:hsqldb:file:work/mq/jdbcjms"));
		hsqlds.setUser(System.getProperty(PROP_PREFIX + ".user", "SA"));
		hsqlds.setPassword(System.getProperty(PROP_PREFIX + ".password", ""));
		this.dataSource = hsqlds;
	}

	/**
	 * @param dataSource the database of the queue tables
	 */
	public JdbcQueueConnectionFactory(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return a queue connection, to be started before use
	 * @see javax.jms.QueueConnectionFactory#createQueueConnection()
	 */
	public QueueConnection createQueueConnection() throws JMSException {
		createSchema();
		return new JdbcQueueConnection(dataSource);
	}

	/**
	 * Same as createQueueConnection(): the data source has its own user.
	 */
	public QueueConnection createQueueConnection(String userName, String password)
			throws JMSException {
		return createQueueConnection();
	}

	public Connection createConnection() throws JMSException {
		return createQueueConnection();
	}

	public Connection createConnection(String userName, String password)
			throws JMSException {
		return createQueueConnection();
	}

	/**
	 * Runs the statements of the schema script (separated by ';') once.
	 */
	private synchronized void createSchema() throws JMSException {
		if (schemaCreated) {
			return;
		}
		java.sql.Connection cn = null;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					JdbcQueueConnectionFactory.class.getResourceAsStream(SCHEMA), "UTF-8"));
			StringBuffer script = new StringBuffer();
			for (String line = reader.readLine(); null != line; line = reader.readLine()) {
				if (!line.trim().startsWith("--")) {
					script.append(line).append('\n');
				}
			}
			reader.close();
			cn = dataSource.getConnection();
			Statement stmt = cn.createStatement();
			String[] sqls = script.toString().split(";");
			for (int i = 0; i < sqls.length; i++) {
				if (sqls[i].trim().length() > 0) {
					stmt.execute(sqls[i]);
				}
			}
			stmt.close();
			schemaCreated = true;
		} catch (Exception e) {
			throw new JMSException("Cannot create the queue tables: " + e.getMessage());
		} finally {
			if (null != cn) {
				try {
					cn.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
