package com.hs.frmwk.hrmi;

/**
 * Knows the id of this server among the servers it talks to.
 */
public class ConnectionSourceRepository {
	/**
	 * @return the id of this server: system property com.hs.frmwk.hrmi.ConnectionSourceRepository.localServerId, 0 by default
	 */
	public static int getLocalServerId() {
		return Integer.getInteger(ConnectionSourceRepository.class.getName() + ".localServerId", 0).intValue();
	}
}
