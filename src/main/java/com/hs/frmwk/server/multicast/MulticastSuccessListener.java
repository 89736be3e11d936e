package com.hs.frmwk.server.multicast;

import javax.jms.Message;

/**
 * Told by a MulticastingJob that its message has reached the target server.
 */
public interface MulticastSuccessListener
{
	/**
	 * @param msg the queue message of the delivered multicast message
	 */
	void onSucceeded(Message msg);
}
