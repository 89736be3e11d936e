package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Replaces a <B><I>javax.jms.MessageProducer</I></B> interface implementation used by
 * a custom JDBC JMS provider.
 * 
 */
class JdbcMessageProducer implements MessageProducer {

	// LOGGER
	static Logger logger = Logger.getLogger(JdbcMessageProducer.class);
	/**
	 * One selector is shared by every producer in the class loader. It is created on the first
	 * TextMessage sent, using the connection of the producer that sends it.
	 */
	private static MessageIdSelector msgIdSelector = null;

	protected Connection dataConnection = null;
	protected JdbcQueue queue = null;
	protected boolean disableMessageId = false, disableMessageTimestamp = false;
	protected int deliveryMode, priority;
	protected long timeToLive = 0;

	protected PreparedStatement pstmt = null;
	protected String cancelSQL = null;
	protected String addExSQL = null;

	/**
	 * Default constructor creates MessageProducer instance and prepares the
	 * insert statement for the queue table. If anything fails an exception
	 * will be thrown.
	 * 
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @param <B><I>
	 *            dataConnection</I></B> instance of <B><I>
	 *            java.sql.Connection</I></B> within a underlying method call.
	 * @param <B><I>
	 *            queue</I></B> instance of
	 *            <B><I>javax.jms.Queue</I></B> within a underlying method
	 *            call.
	 */
	public JdbcMessageProducer(Connection dataConnection, JdbcQueue queue)
			throws JMSException {
		this.dataConnection = dataConnection;
		this.queue = queue;

		cancelSQL = new StringBuffer("DELETE FROM ").append(queue.getQueueName()).append(" WHERE MSGID = ?").toString();
		// JDBC cannot bind a table name, so the queue name is concatenated into the SQL. It must
		// name a table with these five columns, and their order fixes parameter indexes 1 to 5 in
		// send.
		addExSQL = new StringBuffer("INSERT INTO ").append(queue.getQueueName())
				.append(" (MSGID, PUBDATE, MSG, TRYCOUNT, TARGET) VALUES (?, ?, ?, ?, ?)").toString();
		try {
			// The statement is prepared once and reused by every send. Parameters set by one call
			// stay on it until the next call overwrites them, so sends through one producer go one
			// at a time.
			pstmt = this.dataConnection.prepareStatement(addExSQL);
		} catch (SQLException e) {
			throw new JMSException(new StringBuffer("Cannot make message producer: ").append(e.getMessage()).toString());
		}
	}

	/**
	 * @param <B><I>
	 *            value</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#setDisableMessageID(boolean)
	 */
	public void setDisableMessageID(boolean value) throws JMSException {
		disableMessageId = value;
	}

	/**
	 * @return the value set by <B><I>setDisableMessageID</I></B>.
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getDisableMessageID()
	 */
	public boolean getDisableMessageID() throws JMSException {
		return disableMessageId;
	}

	/**
	 * @param <B><I>
	 *            value</I></B>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#setDisableMessageTimestamp(boolean)
	 */
	public void setDisableMessageTimestamp(boolean value) throws JMSException {
		disableMessageTimestamp = value;
	}

	/**
	 * @return the value set by <B><I>setDisableMessageTimestamp</I></B>.
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getDisableMessageTimestamp()
	 */
	public boolean getDisableMessageTimestamp() throws JMSException {
		return disableMessageTimestamp;
	}

	/**
	 * @param <i>deliveryMode</i>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#setDeliveryMode(int)
	 */
	public void setDeliveryMode(int deliveryMode) throws JMSException {
		this.deliveryMode = deliveryMode;
	}

	/**
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getDeliveryMode()
	 */
	public int getDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	/**
	 * @param <i>defaultPriority</i>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#setPriority(int)
	 */
	public void setPriority(int defaultPriority) throws JMSException {
		priority = defaultPriority;
	}

	/**
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getPriority()
	 */
	public int getPriority() throws JMSException {
		return priority;
	}

	/**
	 * not supported
	 * 
	 * @param <i>timeToLive</i>
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#setTimeToLive(long)
	 */
	public void setTimeToLive(long timeToLive) throws JMSException {
		this.timeToLive = timeToLive;
	}

	/**
	 * @return the value set by <B><I>setTimeToLive</I></B>.
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getTimeToLive()
	 */
	public long getTimeToLive() throws JMSException {
		return timeToLive;
	}

	/**
	 * Not implemented.
	 * 
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#getDestination()
	 */
	public Destination getDestination() throws JMSException {
		return null;
	}

	/**
	 * @throws <B><I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#close()
	 */
	public void close() throws JMSException {
		// Only the prepared statement is released here. The JDBC connection came from the session
		// and stays open.
		if (null != pstmt) {
			try {
				pstmt.close();
				pstmt = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Used to publish a message to the queue. Only
	 * <B><I>TextMessage</I></B> is supported; its text and its
	 * <B><I>targetId</I></B> property are inserted into the queue table and
	 * committed. If the insert fails, the message id selector is
	 * re-initialized and the insert is retried once.
	 * 
	 * @param <B><I>message</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#send(javax.jms.Message)
	 */
	public void send(Message message) throws JMSException {
		// Any other message type is rejected before the database is touched.
		if (message instanceof TextMessage) {
			TextMessage txtMsg = (TextMessage) message;
			try {
				if (null == msgIdSelector) {
					msgIdSelector = new MessageIdSelector(dataConnection);
				}
				Timestamp tstamp = new Timestamp(new Date().getTime());
				// Each call takes one id from the shared in-memory counter, even if the insert
				// later fails.
				pstmt.setInt(1, msgIdSelector.getNextId());
				pstmt.setTimestamp(2, tstamp);
				pstmt.setString(3, txtMsg.getText());
				// TRYCOUNT always starts at 0 for a new row.
				pstmt.setInt(4, 0);
				// The target comes from the message's targetId int property and is stored in
				// TARGET.
				int targetId = txtMsg.getIntProperty("targetId");
				pstmt.setInt(5, targetId);
				try {
					pstmt.executeUpdate();
				} catch (Exception addEx) {
					msgIdSelector.init(dataConnection);
					pstmt.setInt(1, msgIdSelector.getNextId());
					pstmt.executeUpdate();
				}
				// The row becomes visible only on this commit. Because the connection is shared,
				// the commit also covers any other pending work on it.
				dataConnection.commit();
			} catch (SQLException e) {
				throw new JMSException(new StringBuffer(
						"Cannot publish message: ").append(e.getMessage())
						.toString());
			}
		} else {
			throw new JMSException("JDBC JMS supports only TextMessage!");
		}
	}

	/**
	 * @param <B><I>message</I></B>
	 * @param <B><I>deliveryMode</I></B>
	 * @param <B><I>priority</I></B>
	 * @param <B><I>timeToLive</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#send(javax.jms.Message, int, int, long)
	 */
	public void send(Message message, int deliveryMode, int priority,
			long timeToLive) throws JMSException {
		// Delegates to send(Message), so the row written is the same as for a plain send.
		send(message);
	}

	/**
	 * @param <B><I>destination</I></B>
	 * @param <B><I>message</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#send(javax.jms.Destination,
	 *      javax.jms.Message)
	 */
	public void send(Destination destination, Message message)
			throws JMSException {
		// The destination argument is not consulted. The row always goes to the table of the queue
		// given at construction.
		send(message);
	}

	/**
	 * @param <B><I>destination</I></B>
	 * @param <B><I>message</I></B>
	 * @param <B><I>deliveryMode</I></B>
	 * @param <B><I>priority</I></B>
	 * @param <B><I>timeToLive</I></B>
	 * @throws <B>
	 *             <I>javax.jms.JMSException</I></B>
	 * @see javax.jms.MessageProducer#send(javax.jms.Destination,
	 *      javax.jms.Message, int, int, long)
	 */
	public void send(Destination destination, Message message,
			int deliveryMode, int priority, long timeToLive)
			throws JMSException {
		send(message);
	}

}
