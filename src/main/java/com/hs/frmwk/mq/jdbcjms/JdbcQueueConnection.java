package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.sql.DataSource;

/**
 * This is a JDBC JMS provider specific implemetation of the
 * <B><I>javax.jms.QueueConnection</I></B> interface.
 * 
 */
class JdbcQueueConnection implements QueueConnection {

	private DataSource dataSource = null;
	private ExceptionListener listener = null;
	/**
	 * This is null until start() and again after a successful stop() or close(). Every session
	 * created in between shares this one JDBC connection.
	 */
	private Connection dataConnection = null;

	/**
	 * @param <B><I>
	 *            dataSource</I></B>
	 */
	public JdbcQueueConnection(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * @return instance of <B><I>javax.jms.Session</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueConnection#createQueueSession(boolean, int)
	 */
	public QueueSession createQueueSession(boolean transacted,
			int acknowledgeMode) throws JMSException {
		// Sessions can only be created between start() and stop(). Outside that window the caller
		// gets a JMSException, not a null session.
		if (null == dataConnection) {
			throw new JMSException(
					"Data connection has not been established. "
							+ "Did you call start() method before?");
		} else {
			return new JdbcQueueSession(this, dataConnection);
		}
	}

	/**
	 * @param <B><I>transacted</I></B>
	 * @param <B><I>acknowledgeMode</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.Connection#createSession(boolean, int)
	 */
	public Session createSession(boolean transacted, int acknowledgeMode)
			throws JMSException {
		return createQueueSession(transacted, acknowledgeMode);
	}

	/**
	 * Method isn't implemented.
	 * 
	 * @param <B><I>queue</I></B>
	 * @param <B><I>messageSelector</I></B>
	 * @param <B><I>sessionPool</I></B>
	 * @param <B><I>maxMessages</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.QueueConnection#createConnectionConsumer(javax.jms.Queue,
	 *      java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Queue queue,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	/**
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.Connection#close()
	 */
	public void close() throws JMSException {
		// Closing only releases the JDBC connection held here. Sessions, producers and receivers
		// made from it are not closed by this call.
		stop();
	}

	/**
	 * Method isn't implemented.
	 * 
	 * @param <B>
	 *            destination</B> instance of <B>javax.jms.destination</B>
	 * @param <B>
	 *            messageSelector</B> instance of <B>java.lang.String</B>
	 * @param <B>
	 *            sessionPool</B> instance of <B>javax.jms.ServerSessionPool</B>
	 * @param <B>
	 *            maxMessages </B> value of type <B>int</B>
	 * @return always <B>null</B>
	 * @throws <B>
	 *             javax.jms.JMSException</B>
	 * @see javax.jms.Connection#createConnectionConsumer(javax.jms.Destination,
	 *      java.lang.String, javax.jms.ServerSessionPool, int)
	 */
	public ConnectionConsumer createConnectionConsumer(Destination destination,
			String messageSelector, ServerSessionPool sessionPool,
			int maxMessages) throws JMSException {
		return null;
	}

	/**
	 * Method isn't implemented.
	 * 
	 * @param topic
	 * @param subscriptionName
	 * @param messageSelector
	 * @param sessionPool
	 * @param maxMessages
	 * @return always null
	 * @throws JMSException
	 */
	public ConnectionConsumer createDurableConnectionConsumer(Topic topic,
			String subscriptionName, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages)
			throws JMSException {
		return null;
	}

	/**
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.Connection#stop()
	 */
	public void stop() throws JMSException {
		if (null != dataConnection) {
			try {
				// If close throws, the error is ignored and dataConnection stays set, so a later
				// stop() tries again.
				dataConnection.close();
				dataConnection = null;
			} catch (Exception e) {

			}
		}
	}

	/**
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.Connection#start()
	 */
	public void start() throws JMSException {
		try {
			// Each call takes a new connection from the DataSource and replaces the one held.
			dataConnection = dataSource.getConnection();
		} catch (SQLException e) {
			throw new JMSException(new StringBuffer(
					"Cannot connect to database: ").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * @param <B>
	 *            listener</B> instance of <B>javax.jms.ExceptionListener</B>
	 * @throws <B>
	 *             javax.jms.JMSException</B>
	 * @see javax.jms.Connection#setExceptionListener(javax.jms.ExceptionListener)
	 */
	public void setExceptionListener(ExceptionListener listener)
			throws JMSException {
		this.listener = listener;
	}

	/**
	 * @throws <B>
	 *             javax.jms.JMSException</B>
	 * @see javax.jms.Connection#getExceptionListener()
	 */
	public ExceptionListener getExceptionListener() throws JMSException {
		return listener;
	}

	/**
	 * @see javax.jms.Connection#getMetaData()
	 */
	public ConnectionMetaData getMetaData() throws JMSException {
		return null;
	}

	/**
	 * @param <B>
	 *            clientID</B> value<B>java.lang.string</B>
	 * @throws <B>
	 *             javax.jms.JMSException</B>
	 * @see javax.jms.Connection#setClientID(java.lang.String)
	 */
	public void setClientID(String clientID) throws JMSException {
	}

	/**
	 * @see javax.jms.Connection#getClientID()
	 */
	public String getClientID() throws JMSException {
		return null;
	}
}
