package com.hs.frmwk.server.multicast;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Told by a MulticastingJob that its message could not be delivered.
 */
public interface MulticastExceptionListener
{
	/**
	 * @param me why the message could not be delivered
	 * @param msg the queue message of the multicast message
	 */
	void onMulticastException(JMSException me, Message msg);
}
