package com.hs.frmwk.replication;

/**
 * Replication Manager interface.<br>
 * Responsible for managing jobs that replicate messages from a source queue 
 * to a target queue.
 */
public interface MQReplicationManager {
}
