package com.hs.frmwk.server.multicast;

import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

/**
 * A multicast (type 2) connection source naming one target server by id; chained, it names several.
 */
public class MulticastSource implements ConnectionSource {
	private int id;
	private ConnectionSource next;

	public MulticastSource(int id, ConnectionSource next) {
		this.id = id;
		this.next = next;
	}

	public int getId() { return id; }
	public int getType() { return MULTICAST; }
	public boolean isViaTcp() { return false; }
	public Socket getSocket() { return null; }
	public void close() { }
	public QueueSource getQueueSource() { return null; }
	public Object getSource() { return null; }
	public ConnectionSource getNext() { return next; }
	public void setNext(ConnectionSource csrc) { next = csrc; }
	/**
	 * The chain ends where next is null.
	 */
	public boolean hasNext() { return null != next; }
	/**
	 * The clone shares the rest of the chain; it does not copy it.
	 */
	public ConnectionSource cloneSource() { return new MulticastSource(id, next); }
}
