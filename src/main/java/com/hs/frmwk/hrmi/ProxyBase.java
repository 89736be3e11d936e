package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.HNetTransport;

/**
 * Base of the server classes of the commands: holds the transport of the call being dispatched.
 */
public abstract class ProxyBase {
	private HNetTransport transport = null;

	public void setTransport(HNetTransport transport) {
		this.transport = transport;
	}

	public HNetTransport getTransport() {
		return transport;
	}
}
