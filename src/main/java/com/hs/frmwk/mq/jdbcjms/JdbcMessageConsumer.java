package com.hs.frmwk.mq.jdbcjms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

/**
 * MessageConsumer backed by a database table named after the queue, with columns MSGID, PUBDATE,
 * MSG, TRYCOUNT and TARGET. The queue name is spliced into every statement, so it must be a valid
 * table name.
 */
class JdbcMessageConsumer implements MessageConsumer {
	protected JdbcQueueConnection qconn = null;

	protected Connection dataConnection = null;

	protected JdbcQueue queue = null;

	protected String messageSelector = null;

	protected MessageListener listener = null;

	protected PreparedStatement pstmt1 = null;

	protected PreparedStatement pstmt2 = null;

	protected String ackSQL = null;

	protected String pubSQL = null;

	protected String repubSQL = null;

	protected JdbcMessageDigester digester = null;

	protected Thread digestingThread = null;

	/**
	 * 5000 * 2 = 10000 ms between polls in receive().
	 */
	private long defaultTimeout = JdbcMessageDigester.DEFAULT_WAIT_TIME * 2;

	private long defaultMaxTimeout = 60000;

	public JdbcMessageConsumer(JdbcQueueConnection qconn,
			Connection dataConnection, JdbcQueue queue, String messageSelector)
			throws JMSException {
		super();

		this.qconn = qconn;
		this.dataConnection = dataConnection;
		this.queue = queue;
		this.messageSelector = messageSelector;

		// Acknowledging deletes the row. Republishing moves the row to the back of its group by
		// setting PUBDATE to now and adding one to TRYCOUNT.
		ackSQL = new StringBuffer("DELETE FROM ").append(
				queue.getQueueName()).append(" WHERE MSGID = ?").toString();

		pubSQL = new StringBuffer("INSERT INTO ").append(
				queue.getQueueName()).append(
				" (PUBDATE, MSG, TRYCOUNT, TARGET) VALUES (?, ?, ?, ?)").toString();

		repubSQL = new StringBuffer("UPDATE ").append(
				queue.getQueueName()).append(" SET PUBDATE = now()").append(
				", TRYCOUNT = TRYCOUNT + 1").append(" WHERE MSGID = ?")
				.toString();

		// Takes the oldest never-tried row and the oldest retried row, then orders them by
		// TRYCOUNT, so a fresh message is seen first whenever one exists. TOP 1 requires a
		// database that accepts that syntax.
		StringBuffer sbSQL1 = new StringBuffer(
				"SELECT MSGID, PUBDATE, MSG, TRYCOUNT, TARGET FROM ((").append(
				"SELECT TOP 1 MSGID, PUBDATE, MSG, TRYCOUNT, TARGET FROM ")
				.append(queue.getQueueName()).append(" WHERE TRYCOUNT < 1")
				.append(" ORDER BY PUBDATE, MSGID)").append(" UNION ALL").append(
						" (SELECT TOP 1 MSGID, PUBDATE, MSG, TRYCOUNT, TARGET FROM ").append(
						queue.getQueueName()).append(" WHERE TRYCOUNT > 0")
				.append(" ORDER BY PUBDATE, MSGID)").append(") Q ORDER BY TRYCOUNT");

		// Oldest retried row for one target, used to keep earlier failures of a target ahead of
		// its newer messages.
		StringBuffer sbSQL2 = new StringBuffer(
				"SELECT TOP 1 MSGID, PUBDATE, MSG, TRYCOUNT, TARGET FROM ").append(
				queue.getQueueName()).append(" WHERE TARGET = ? ").append(
				"AND TRYCOUNT > 0 ").append("ORDER BY PUBDATE, MSGID");

		// Both statements are prepared once per consumer and reused by every receive call until
		// close().
		try {
			pstmt1 = this.dataConnection
					.prepareStatement(sbSQL1.toString());
		} catch (SQLException e) {
			throw new JMSException(new StringBuffer(
					"Cannot access database queue: ").append(e.getMessage())
					.toString());
		}
		try {
			pstmt2 = this.dataConnection
					.prepareStatement(sbSQL2.toString());
		} catch (SQLException e) {
			throw new JMSException(new StringBuffer(
					"Cannot access database queue: ").append(e.getMessage())
					.toString());
		}
	}

	/**
	 * Gets the message selector.
	 * 
	 * @return The messageSelector value
	 */
	public String getMessageSelector() throws JMSException {
		return messageSelector;
	}

	/**
	 * Gets the message listener.
	 * 
	 * @return The messageListener value
	 */
	public MessageListener getMessageListener() throws JMSException {
		return listener;
	}

	/**
	 * Sets the message listener and restarts the digesting thread; a null
	 * listener only stops the running digester.
	 * 
	 * @param aListener
	 *            The new messageListener value
	 */
	public void setMessageListener(MessageListener aListener)
			throws JMSException {
		if (null == aListener) {
			if (null != digester) {
				digester.setCanContinue(false);
				try {
					digestingThread.interrupt();
				} catch (Exception e) {
				}
				digester = null;
				digestingThread = null;
			}
		} else {
			listener = aListener;
			// Any running digester is stopped before a new one starts, so one consumer has at most
			// one polling thread.
			if (null != digester) {
				digester.setCanContinue(false);
				try {
					digestingThread.interrupt();
				} catch (Exception e) {
				}
				digester = null;
				digestingThread = null;
			}
			digester = new JdbcMessageDigester(qconn, this);
			digestingThread = new Thread(digester, "MultiDigester-"
					+ digester.hashCode());
			digestingThread.start();
		}
	}

	/**
	 * Polls the queue until a message arrives or the maximum timeout has
	 * elapsed.
	 * 
	 * @return the message, or null if none arrived
	 */
	public Message receive() throws JMSException {
		long totalTimeouts = 0L;

		// With 10000 ms per wait and a 60000 ms limit, this polls six times and then returns null
		// after about 60 s. An interrupt ends it early and also returns null.
		while (totalTimeouts < defaultMaxTimeout) {
			Message msg = receiveNoWait();
			if (null != msg) {
				return msg;
			}

			try {
				totalTimeouts += defaultTimeout;

				synchronized (this) {
					this.wait(defaultTimeout);
				}
			} catch (InterruptedException e) {
				break;
			}
		}

		return null;
	}

	/**
	 * Tries to receive a message, waiting once for the given timeout if
	 * none is available.
	 * 
	 * @param aTimeout
	 *            time to wait in milliseconds
	 * @return the message, or null if none arrived
	 */
	public Message receive(long aTimeout) throws JMSException {
		// A timeout of 0 waits until notified or interrupted, as Object.wait(0) does.
		Message msg = receiveNoWait();
		if (null == msg) {
			try {
				synchronized (this) {
					this.wait(aTimeout);
				}
			} catch (InterruptedException e) {
			}
			msg = receiveNoWait();
		}

		return msg;
	}

	/**
	 * Reads the next message. If an older retried message exists for the
	 * same target with a higher try count, that one is returned and the
	 * first one is republished.
	 * 
	 * @return the message, or null if the queue is empty
	 */
	public Message receiveNoWait() throws JMSException {

		JdbcTextMessage txtMsg = null;

		ResultSet rs1 = null, rs2 = null;

		try {

			rs1 = pstmt1.executeQuery();
			if (rs1.next()) {
				int tryCount = rs1.getInt(4);
				int targetId = rs1.getInt(5);

				JdbcTextMessage txtMsg1 = new JdbcTextMessage(
						dataConnection, ackSQL, pubSQL, repubSQL);
				txtMsg1.setJMSMessageID(rs1.getObject(1).toString());
				txtMsg1.setJMSTimestamp(rs1.getTimestamp(2).getTime());
				txtMsg1.setText(rs1.getObject(3).toString());
				txtMsg1.setTryCount(rs1.getInt(4));
				txtMsg1.setTargetId(targetId);

				pstmt2.setInt(1, targetId);
				rs2 = pstmt2.executeQuery();
				// Example: the first row is fresh (TRYCOUNT 0) for target 7, and target 7 also has
				// a row with TRYCOUNT 2. The retried row is returned and the fresh one is
				// republished with TRYCOUNT 1. If the first row is already the retried one, the
				// counts are equal and it is returned itself.
				if (rs2.next() && tryCount < rs2.getInt(4)) {
					JdbcTextMessage txtMsg2 = new JdbcTextMessage(
							dataConnection, ackSQL, pubSQL, repubSQL);
					txtMsg2.setJMSMessageID(rs2.getObject(1).toString());
					txtMsg2.setJMSTimestamp(rs2.getTimestamp(2).getTime());
					txtMsg2.setText(rs2.getObject(3).toString());
					txtMsg2.setTryCount(rs2.getInt(4));
					txtMsg2.setTargetId(targetId);

					txtMsg = txtMsg2;

					txtMsg1.republish();
				} else
					txtMsg = txtMsg1;
			}

		} catch (SQLException e) {
			throw new JMSException(new StringBuffer(
					"Cannot query from database: ").append(e.getMessage())
					.toString());
		} finally {
			if (null != rs2)
				try {
					rs2.close();
				} catch (Exception igored) {
				}

			if (null != rs1)
				try {
					rs1.close();
				} catch (Exception igored) {
				}
		}

		return txtMsg;
	}

	/**
	 * Stops the digesting thread and closes the prepared statements.
	 */
	public void close() throws JMSException {
		// This does not close dataConnection, which belongs to the caller. Statement fields are
		// cleared only when their close succeeds.
		if (null != digestingThread) {
			try {
				digestingThread.interrupt();
			} catch (Exception e) {
			}
		}
		if (null != pstmt1) {
			try {
				pstmt1.close();
				pstmt1 = null;
			} catch (Exception e) {
			}
		}
		if (null != pstmt2) {
			try {
				pstmt2.close();
				pstmt2 = null;
			} catch (Exception e) {
			}
		}
	}
}
