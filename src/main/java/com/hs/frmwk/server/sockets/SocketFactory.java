/*
 * Contract for opening client sockets to a remote address and port, optionally bound to a given
 * local address and port.
 */
package com.hs.frmwk.server.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public abstract interface SocketFactory
{
  public abstract Socket createSocket(InetAddress address, int port)
    throws IOException;

  public abstract Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException;
}
