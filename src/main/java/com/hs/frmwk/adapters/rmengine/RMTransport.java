/*
 * Sends one ServerMsg to an RM engine and returns its reply.
 */
package com.hs.frmwk.adapters.rmengine;

import com.hs.hip.rmengine.bridge.ServerMsg;

public interface RMTransport {
	public Object sendAndReceive(ServerMsg msg) throws Exception;
}
