package com.hs.frmwk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hrmi.ConnectionSource;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.mq.QueueSource;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.net.sopool.PoolableSocket;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * Starts the server through Main and the shipped config, and calls it over a pooled socket:
 * command 9999 first, then command after command on the same socket.
 */
public class PooledConnectionTest extends ShippedServer {

	/**
	 * A one-socket pool (type 4 source): opens the socket with the 9999 command and keeps it
	 * until the socket is marked dirty.
	 */
	static class PoolSource implements ConnectionSource {
		/**
		 * opened counts how often the socket was really opened; one socket is meant to serve all
		 * calls.
		 */
		PoolableSocket socket = null;
		int opened = 0;

		public int getId() { return 0; }
		public int getType() { return VIA_TCP_POOL; }
		public boolean isViaTcp() { return true; }
		public Socket getSocket() {
			if (null == socket) {
				try {
					socket = new PoolableSocket("127.0.0.1", port);
					// The server sends 'f' first on a new connection. Then "9999" and a 0 byte ask
					// for a pooled connection.
					assertEquals('f', socket.getInputStream().read());
					OutputStream out = socket.getOutputStream();
					out.write("9999".getBytes());
					out.write(0);
					out.flush();
					// With real close off, the close the transport makes after each call leaves
					// the socket open for the next one.
					socket.setRealCloseMode(false);
					opened++;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
			return socket;
		}
		/**
		 * Only a socket whose real close mode has been turned back on is closed and dropped;
		 * otherwise it is kept.
		 */
		public void close() {
			if (null != socket && socket.getRealCloseMode()) {
				try { socket.close(); } catch (Exception e) { }
				socket = null;
			}
		}
		public QueueSource getQueueSource() { return null; }
		public Object getSource() { return socket; }
		public ConnectionSource getNext() { return null; }
		public void setNext(ConnectionSource csrc) { }
		public boolean hasNext() { return false; }
		public ConnectionSource cloneSource() { return this; }
	}

	static SystemServiceStub stub(ConnectionSource cs) {
		SystemServiceStub stub = new SystemServiceStub();
		stub.setConnectionSource(cs);
		return stub;
	}

	@Test
	public void threeCallsOnOnePooledSocketWhileOthersAreServed() {
		PoolSource pool = new PoolSource();
		for (int i = 1; i <= 3; i++) {
			ReturnCode rc = new ReturnCode(-1);
			StringHolder out = new StringHolder();
			stub(pool).eval("bsh", "print(" + i + " * 10);", rc, out, new StringHolder());
			assertEquals(ReturnCode.SUCCESS_SUCCESS, rc.getValue());
			assertEquals(String.valueOf(i * 10), out.getValue().trim());

			ReturnCode other = new ReturnCode(-1);
			// A plain TCP ping between pooled calls shows that other connections are served while
			// the pooled one stays open.
			stub(new TcpConnectionSource("127.0.0.1", port)).ping(other);
			assertEquals(ReturnCode.SUCCESS_SUCCESS, other.getValue());
		}
		// One opening for three calls.
		assertEquals(1, pool.opened);
		assertFalse(pool.socket.isClosed());
		// Turns real close back on so that close() actually releases the socket.
		pool.socket.setRealCloseMode(true);
		pool.close();
	}

	@Test
	public void anErrorOnThePooledSocketMarksItDirty() {
		PoolSource pool = new PoolSource();
		HNetTransport trans = HNetTransportFactory.getFactory().getTransport(pool);
		// The socket is read after getTransport, so the test relies on the transport having opened
		// it there.
		PoolableSocket socket = pool.socket;
		try {
			// the pooling processor drops the connection on an unknown command
			trans.setCommandId(7777);
			trans.sendAll(true);
			trans.add(new ReturnCode());
			trans.receiveAll();
		} catch (HNetException e) {
			// expected
		}
		// The failed call must have turned real close back on, so the next close discards the
		// socket.
		assertTrue(socket.getRealCloseMode());
		trans.close();
		pool.close();
		assertTrue(socket.isClosed());
	}

	@Test
	public void aPoolingRequestIsClosedWhenThereIsNoMainPool() throws Exception {
		// The main pool is unbound for this test and rebound in finally, because the other tests
		// share the same server.
		InitialContext ctx = new InitialContext();
		Object mainPool = ctx.lookup("threadpool.main");
		ctx.unbind("threadpool.main");
		// A loopback listener with backlog 1. The processor is called directly on the accepted
		// socket, not through the server.
		ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket client = new Socket("127.0.0.1", listener.getLocalPort());
		try {
			// The pooling request is written before process runs, so it is already waiting on the
			// accepted socket.
			client.getOutputStream().write("9999".getBytes());
			client.getOutputStream().write(0);
			new HNetProcessor().process(listener.accept());
			// With a 3 second timeout, a connection left open fails the read instead of hanging
			// the test.
			client.setSoTimeout(3000);
			assertEquals('f', client.getInputStream().read());
			// The 'f' mark followed by end of stream: the connection was closed instead of being
			// pooled.
			assertEquals(-1, client.getInputStream().read());
		} finally {
			ctx.rebind("threadpool.main", mainPool);
			client.close();
			listener.close();
		}
	}
}
