/*
 * Declares an empty ReplicationManager interface with no methods at all.
 */
package com.hs.frmwk.replication;

public interface ReplicationManager {
}
