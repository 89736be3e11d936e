package com.hs.frmwk.hrmi;

import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

/**
 * Message queue based connection source: a call is put on the queue of the
 * QueueSource as one BytesMessage, without waiting for an answer.
 */
public class QueueConnectionSource implements ConnectionSource {
	private QueueSource queueSource = null;
	private ConnectionSource next = null;

	/**
	 * @param queueSource the queue the calls are put on
	 */
	public QueueConnectionSource(QueueSource queueSource) {
		this.queueSource = queueSource;
	}

	/**
	 * @return 0: a single server, not one of a multicast chain
	 */
	public int getId() {
		return 0;
	}

	public int getType() {
		return VIA_QUEUE;
	}

	public boolean isViaTcp() {
		return false;
	}

	/**
	 * @return null, there is no socket for a queue
	 */
	public Socket getSocket() {
		return null;
	}

	/**
	 * Nothing to close: each message opens and closes its own JMS connection.
	 */
	public void close() {
	}

	public QueueSource getQueueSource() {
		return queueSource;
	}

	public Object getSource() {
		return queueSource;
	}

	public ConnectionSource getNext() {
		return next;
	}

	public void setNext(ConnectionSource csrc) {
		this.next = csrc;
	}

	public boolean hasNext() {
		return null != next;
	}

	public ConnectionSource cloneSource() {
		return new QueueConnectionSource(queueSource);
	}

	public String toString() {
		return new StringBuffer("queue://").append(queueSource.getQueueName()).toString();
	}
}
