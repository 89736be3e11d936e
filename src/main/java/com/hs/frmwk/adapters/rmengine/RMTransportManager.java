/*
 * Supplies RMTransport instances, either any one or the one for a given host and port.
 */
package com.hs.frmwk.adapters.rmengine;

public interface RMTransportManager {
	public RMTransport getRMTransport();
	public RMTransport getRMTransport(String host, int port);
}
