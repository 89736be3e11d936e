/*
 * Looks up server-socket and client-socket factories by name; a failed lookup throws Avalon's
 * ServiceException.
 */
package com.hs.frmwk.server.sockets;

import org.apache.avalon.framework.service.ServiceException;

public abstract interface SocketManager
{
  public abstract ServerSocketFactory getServerSocketFactory(String name)
    throws ServiceException;

  public abstract SocketFactory getSocketFactory(String name)
    throws ServiceException;
}
