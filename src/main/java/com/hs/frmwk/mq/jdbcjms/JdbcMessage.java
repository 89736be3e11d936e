package com.hs.frmwk.mq.jdbcjms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

/**
 * This is a JDBC JMS provider specific implementation of the
 * <B><I>javax.jms.Message</I></B> interface. A message is a row of the queue
 * table: its id (MSGID), publishing date (PUBDATE), try count (TRYCOUNT) and
 * target server id (TARGET, the <B><I>targetId</I></B> int property).
 * <p>
 * Acknowledging a received message deletes its row; republishing it
 * increases its try count and moves its publishing date to now.
 * <p>
 * Only the int property <B><I>targetId</I></B> is supported.
 * <p>
 * A message is serializable without its data connection (QueueWatcher writes
 * received messages to files).
 */
public class JdbcMessage implements Message, Serializable {
	static Logger logger = Logger.getLogger(JdbcMessage.class);

	/**
	 * name of the only supported property
	 */
	private static final String TARGET_ID = "targetId";

	protected transient Connection dataConnection = null;
	protected String ackSQL = null;
	protected String pubSQL = null;
	protected String repubSQL = null;

	private String messageId = null;
	private long timestamp = 0L;
	private String correlationId = null;
	private Destination replyTo = null;
	private Destination destination = null;
	private int deliveryMode = 0;
	private boolean redelivered = false;
	private String type = null;
	private long expiration = 0L;
	private int priority = 0;
	private int tryCount = 0;
	private int targetId = 0;

	/**
	 * Creates a message to be sent.
	 * 
	 * @param <B><I>dataConnection</I></B>
	 */
	public JdbcMessage(Connection dataConnection) throws JMSException {
		this.dataConnection = dataConnection;
	}

	/**
	 * Creates a received message, which can be acknowledged and republished.
	 * 
	 * @param <B><I>dataConnection</I></B>
	 * @param <B><I>ackSQL</I></B> deletes the row of the message
	 * @param <B><I>pubSQL</I></B> inserts a row
	 * @param <B><I>repubSQL</I></B> increases the try count of the row
	 */
	public JdbcMessage(Connection dataConnection, String ackSQL, String pubSQL,
			String repubSQL) throws JMSException {
		this(dataConnection);
		this.ackSQL = ackSQL;
		this.pubSQL = pubSQL;
		this.repubSQL = repubSQL;
	}

	/**
	 * Deletes the row of this message from the queue table.
	 * 
	 * @see javax.jms.Message#acknowledge()
	 */
	public void acknowledge() throws JMSException {
		execute(ackSQL);
	}

	/**
	 * Puts this message back at the end of the queue with its try count
	 * increased by one.
	 */
	public void republish() throws JMSException {
		execute(repubSQL);
		tryCount++;
	}

	/**
	 * Executes the statement with the message id as its only parameter, and
	 * commits.
	 */
	private void execute(String sql) throws JMSException {
		if (null == sql) {
			throw new JMSException("The message has not been received from a queue.");
		}
		PreparedStatement pstmt = null;
		try {
			pstmt = dataConnection.prepareStatement(sql);
			pstmt.setInt(1, Integer.parseInt(messageId));
			pstmt.executeUpdate();
			if (!dataConnection.getAutoCommit()) {
				dataConnection.commit();
			}
		} catch (SQLException e) {
			throw new JMSException(new StringBuffer("Cannot update message ")
					.append(messageId).append(": ").append(e.getMessage())
					.toString());
		} finally {
			if (null != pstmt) {
				try {
					pstmt.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void setTryCount(int tryCount) {
		this.tryCount = tryCount;
	}

	public int getTryCount() {
		return tryCount;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public int getTargetId() {
		return targetId;
	}

	public String getJMSMessageID() throws JMSException {
		return messageId;
	}

	public void setJMSMessageID(String id) throws JMSException {
		messageId = id;
	}

	public long getJMSTimestamp() throws JMSException {
		return timestamp;
	}

	public void setJMSTimestamp(long timestamp) throws JMSException {
		this.timestamp = timestamp;
	}

	public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
		return (null == correlationId) ? null : correlationId.getBytes();
	}

	public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
		correlationId = (null == correlationID) ? null : new String(correlationID);
	}

	public void setJMSCorrelationID(String correlationID) throws JMSException {
		correlationId = correlationID;
	}

	public String getJMSCorrelationID() throws JMSException {
		return correlationId;
	}

	public Destination getJMSReplyTo() throws JMSException {
		return replyTo;
	}

	public void setJMSReplyTo(Destination replyTo) throws JMSException {
		this.replyTo = replyTo;
	}

	public Destination getJMSDestination() throws JMSException {
		return destination;
	}

	public void setJMSDestination(Destination destination) throws JMSException {
		this.destination = destination;
	}

	public int getJMSDeliveryMode() throws JMSException {
		return deliveryMode;
	}

	public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
		this.deliveryMode = deliveryMode;
	}

	public boolean getJMSRedelivered() throws JMSException {
		return redelivered;
	}

	public void setJMSRedelivered(boolean redelivered) throws JMSException {
		this.redelivered = redelivered;
	}

	public String getJMSType() throws JMSException {
		return type;
	}

	public void setJMSType(String type) throws JMSException {
		this.type = type;
	}

	public long getJMSExpiration() throws JMSException {
		return expiration;
	}

	public void setJMSExpiration(long expiration) throws JMSException {
		this.expiration = expiration;
	}

	public int getJMSPriority() throws JMSException {
		return priority;
	}

	public void setJMSPriority(int priority) throws JMSException {
		this.priority = priority;
	}

	/**
	 * Resets the target id.
	 */
	public void clearProperties() throws JMSException {
		targetId = 0;
	}

	public boolean propertyExists(String name) throws JMSException {
		return TARGET_ID.equals(name);
	}

	public int getIntProperty(String name) throws JMSException {
		check(name);
		return targetId;
	}

	public void setIntProperty(String name, int value) throws JMSException {
		check(name);
		targetId = value;
	}

	public Object getObjectProperty(String name) throws JMSException {
		return new Integer(getIntProperty(name));
	}

	public Enumeration getPropertyNames() throws JMSException {
		Vector names = new Vector();
		names.add(TARGET_ID);
		return names.elements();
	}

	public boolean getBooleanProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public byte getByteProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public short getShortProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public long getLongProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public float getFloatProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public double getDoubleProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public String getStringProperty(String name) throws JMSException {
		throw unsupported(name);
	}

	public void setBooleanProperty(String name, boolean value) throws JMSException {
		throw unsupported(name);
	}

	public void setByteProperty(String name, byte value) throws JMSException {
		throw unsupported(name);
	}

	public void setShortProperty(String name, short value) throws JMSException {
		throw unsupported(name);
	}

	public void setLongProperty(String name, long value) throws JMSException {
		throw unsupported(name);
	}

	public void setFloatProperty(String name, float value) throws JMSException {
		throw unsupported(name);
	}

	public void setDoubleProperty(String name, double value) throws JMSException {
		throw unsupported(name);
	}

	public void setStringProperty(String name, String value) throws JMSException {
		throw unsupported(name);
	}

	public void setObjectProperty(String name, Object value) throws JMSException {
		throw unsupported(name);
	}

	/**
	 * Does nothing: the body is kept by the sub class.
	 */
	public void clearBody() throws JMSException {
	}

	public String toString() {
		return new StringBuffer(getClass().getName()).append(" [").append(messageId)
				.append(", target=").append(targetId).append(", try=")
				.append(tryCount).append(']').toString();
	}

	private static void check(String name) throws JMSException {
		if (!TARGET_ID.equals(name)) {
			throw unsupported(name);
		}
	}

	private static JMSException unsupported(String name) {
		return new JMSException("JDBC JMS supports only the int property targetId: " + name);
	}
}
