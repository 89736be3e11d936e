package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;

import javax.jms.Queue;

/**
 * Replaces a <B><I>javax.jms.Queue</I></B> implementation and is used as a
 * queue container (name + driver specific data etc.).
 * 
 * 
 */
class JdbcQueue implements Queue {

	private Connection dataConnection = null;
	/**
	 * The name doubles as the table name in the producer's SQL, so it must be a valid table
	 * identifier.
	 */
	private String queueName = null;

	/**
	 * @param <B><I>
	 *            dataConnection</I></B>
	 * @param <B><I>
	 *            queueName</I></B>
	 */
	public JdbcQueue(Connection dataConnection, String queueName) {
		this.dataConnection = dataConnection;
		this.queueName = queueName;
	}

	/**
	 * @return <B><I>java.lang.String</I></B> value
	 * @see javax.jms.Queue#getQueueName()
	 */
	public String getQueueName() {
		return queueName;
	}

	/**
	 * Returns same as the method <B><I> getQueueName</I></B>
	 * 
	 * @return <B><I>java.lang.String</I></B> value
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return this.getQueueName();
	}

}
