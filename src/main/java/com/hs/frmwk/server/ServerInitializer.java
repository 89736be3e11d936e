/*
 * A single callback, initServer, that implementers use to initialize a server.
 */
package com.hs.frmwk.server;

public interface ServerInitializer
{
  void initServer();
}
