package com.hs.frmwk.mq.jdbcjms;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.log4j.Logger;

/**
 * Background loop that polls its consumer and passes each message it receives to the consumer's
 * listener.
 */
class JdbcMessageDigester implements Runnable {
	// Define logger object
	static Logger logger = Logger.getLogger(JdbcMessageDigester.class);

	/**
	 * The consumer doubles this value to get its 10000 ms receive interval.
	 */
	public final static long DEFAULT_WAIT_TIME = 1000 * 5;

	/**
	 * Cleared by the consumer to stop the loop, or by an interrupt during the pause.
	 */
	private boolean canContinue = true;

	private long waitTime = DEFAULT_WAIT_TIME;

	private JdbcQueueConnection qconn = null;

	private JdbcMessageConsumer consumer = null;

	/**
	 * Constructor for the JdbcMessageDigester object
	 * 
	 */
	public JdbcMessageDigester(JdbcQueueConnection qconn,
			JdbcMessageConsumer consumer) {
		super();
		this.qconn = qconn;
		this.consumer = consumer;
	}

	/**
	 * Sets the canContinue attribute of the JdbcMessageDigester object
	 * 
	 * @param aBoolean
	 *            The new canContinue value
	 */
	public void setCanContinue(boolean aBoolean) {
		canContinue = aBoolean;
	}

	/**
	 * Sets the waitTime attribute of the JdbcMessageDigester object
	 * 
	 * @param aTime
	 *            The new waitTime value
	 */
	public void setWaitTime(long aTime) {
		waitTime = aTime;
	}

	/**
	 * Gets the waitTime attribute of the JdbcMessageDigester object
	 * 
	 * @return The waitTime value
	 */
	public long getWaitTime() {
		return waitTime;
	}

	/**
	 * Polls the consumer and passes each result to its listener until
	 * stopped or interrupted.
	 */
	public void run() {
		MessageListener listener = null;
		ExceptionListener exListener = null;
		try {
			// Both listeners are read once at start. A new listener on the consumer gets a new
			// digester instead of being picked up here.
			listener = consumer.getMessageListener();
			exListener = qconn.getExceptionListener();
		} catch (JMSException e) {
			if (null != exListener) {
				exListener
						.onException(new JMSException(
								new StringBuffer(
										"Cannot get the listeners: ").append(e.getMessage())
										.toString()));
			}
		}

		while (canContinue) {
			try {
				if (logger.isDebugEnabled())
					logger.debug("JdbcMessageDigester will receiveNoWait.");
				Message message = consumer.receiveNoWait();
				if (logger.isDebugEnabled())
					logger
							.debug("JdbcMessageDigester will call back onMessage.");
				// onMessage runs on this thread. A runtime exception from the listener is not
				// caught and ends the thread.
				if (null != message)
					listener.onMessage(message);

				message = null;
			} catch (JMSException e) {
				if (null != exListener) {
					if (logger.isDebugEnabled())
						logger.debug("exListener is null.");
					// JMS errors are reported to the connection's exception listener and polling
					// continues.
					exListener.onException(new JMSException(
							new StringBuffer("Error during getting message: ")
									.append(e.getMessage()).toString()));
				}
			}

			synchronized (this) {
				try {
					// Fixed 10 ms pause between polls. An interrupt that arrives during
					// receiveNoWait leaves the flag set, so this wait throws at once and the loop
					// still ends.
					this.wait(10);
				} catch (InterruptedException e) {
					canContinue = false;
					if (logger.isDebugEnabled())
						logger
								.debug("JdbcMessageDigester thread has been interrupted!");
				}
			}
		}
	}
}
