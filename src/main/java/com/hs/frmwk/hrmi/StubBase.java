package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;

import org.apache.log4j.Logger;

/**
 * Base of the client stubs: opens a transport on the connection source for each call.
 */
public abstract class StubBase {
	static Logger logger = Logger.getLogger(StubBase.class);

	private ConnectionSource connectionSource = null;
	private HNetTransport transport = null;

	public void setConnectionSource(ConnectionSource connectionSource) {
		this.connectionSource = connectionSource;
	}

	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * Creates the transport of a call through the HNetTransportFactory.
	 */
	public HNetTransport createTransport() {
		transport = HNetTransportFactory.getFactory().getTransport(connectionSource);
		return transport;
	}

	/**
	 * On a plain TCP source, reads the marks the server writes on connect and compares them.
	 * A memory source has no server, and a pooled socket had its marks read when the pool opened it.
	 *
	 * @return true if the transport can be used
	 */
	public boolean isValidTransport(HNetTransport trans, byte[] validMarks) {
		if (null == trans) {
			return false;
		}
		if (ConnectionSource.VIA_TCP != connectionSource.getType()) {
			return true;
		}
		byte[] marks = new byte[validMarks.length];
		if (trans.receive(marks, 0, marks.length) != marks.length) {
			return false;
		}
		for (int i = 0; i < marks.length; i++) {
			if (marks[i] != validMarks[i]) {
				logger.warn("Invalid server mark: " + marks[i]);
				return false;
			}
		}
		return true;
	}

	/**
	 * Closes the transport of the call and its connection source.
	 */
	public void releaseTransport() {
		if (null != transport) {
			transport.close();
			transport = null;
		}
		if (null != connectionSource) {
			connectionSource.close();
		}
	}

	/**
	 * Rethrows the exception of a call as an HNetException.
	 */
	protected void handleException(Throwable e) {
		if (e instanceof HNetException) {
			throw (HNetException) e;
		}
		throw new HNetException(HNetException.GENERAL_ERROR, String.valueOf(e.getMessage()), e);
	}
}
