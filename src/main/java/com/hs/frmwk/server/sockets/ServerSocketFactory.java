/*
 * Contract for creating listening server sockets on a port, optionally with a connection backlog
 * and a local bind address; each method may throw IOException.
 */
package com.hs.frmwk.server.sockets;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public abstract interface ServerSocketFactory
{
  public abstract ServerSocket createServerSocket(int port)
    throws IOException;

  public abstract ServerSocket createServerSocket(int port, int backlog)
    throws IOException;

  public abstract ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress)
    throws IOException;
}
