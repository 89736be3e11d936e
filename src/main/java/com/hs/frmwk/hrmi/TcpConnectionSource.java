package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.util.SocketFactory;
import com.hs.frmwk.mq.QueueSource;

import java.net.Socket;

/**
 * TCP based connection source: opens a socket to host:port when asked.
 */
public class TcpConnectionSource implements ConnectionSource {
	private String host = null;
	private int port = 0;
	private transient Socket socket = null;
	private ConnectionSource next = null;

	/**
	 * @param host server host
	 * @param port server port
	 */
	public TcpConnectionSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * @return 0: a single server, not one of a multicast chain
	 */
	public int getId() {
		return 0;
	}

	public int getType() {
		return VIA_TCP;
	}

	public boolean isViaTcp() {
		return true;
	}

	/**
	 * Opens the socket to the server, if not yet opened.
	 */
	public Socket getSocket() {
		if (null == socket) {
			try {
				socket = SocketFactory.getInstance().createSocket(host, port);
			} catch (Exception e) {
				throw new HNetException(HNetException.CONNECTION_REFUSED, host + ":" + port, e);
			}
		}
		return socket;
	}

	/**
	 * Closes the socket; the next getSocket() opens a new one.
	 */
	public void close() {
		if (null != socket) {
			try { socket.close(); } catch (Exception e) { }
			socket = null;
		}
	}

	public QueueSource getQueueSource() {
		return null;
	}

	public Object getSource() {
		return getSocket();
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
		return new TcpConnectionSource(host, port);
	}

	public String toString() {
		return new StringBuffer("tcp://").append(host).append(':').append(port).toString();
	}
}
