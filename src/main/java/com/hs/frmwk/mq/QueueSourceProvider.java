package com.hs.frmwk.mq;

/**
 * 
 * Provides QueueSource descriptors
 */
public interface QueueSourceProvider {

	/**
	 * Get the default QueueSource descriptor
	 * 
	 * @return QueueSource
	 */
	QueueSource getDefaultQueueSource();

	/**
	 * Get the descriptor of specified queue source
	 * 
	 * @param aSourceName
	 * @return QueueSource
	 */
	QueueSource getQueueSource(String aSourceName);
}
