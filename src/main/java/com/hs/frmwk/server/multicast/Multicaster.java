package com.hs.frmwk.server.multicast;

/**
 * A server component relaying the queued multicast messages of this server
 * to their target servers (role "MULTICASTER").
 */
public interface Multicaster
{
}
