package com.hs.frmwk.server;

import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class represents a connection (session) to the server using HNet method.
 */
public class SocketConnection implements Runnable
{
  static Logger logger = Logger.getLogger(SocketConnection.class);
  private CommandProcessor processor = null;
  private Socket socket = null;

  /**
   * Creates a new session for accepting connection from a HNet client.
   * 
   * @param    socket a Socket
   */
  public SocketConnection(CommandProcessor processor, Socket socket)
  {
    this.processor = processor;
    this.socket = socket;
  }

  public void run()
  {
    try
    {
      // Exceptions are logged, not rethrown, so the thread always goes on to cleanup.
      this.processor.process(socket);
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        if (logger.isDebugEnabled())
        {
          logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage(), e);
        }
        else
        {
          logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage());
        }
      }
    }
    finally
    {
      // a socket handed to the pool (9999) is not in real-close mode: it stays open
      if (null != socket && (!(socket instanceof PoolableSocket) || ((PoolableSocket) socket).getRealCloseMode()))
      {
        // finally, close all.
        try { socket.shutdownInput(); } catch (Exception ce) { }
        try { socket.shutdownOutput(); } catch (Exception ce) { }
        try { socket.close(); } catch (Exception ce) { }
        // Cleared so the socket is not closed twice.
        socket = null;
      }
    }

    // Runs whether or not processing failed. Threads that are not ManagedThread only produce a
    // warning.
    try
    {
      ManagedThread mt = (ManagedThread) Thread.currentThread();
      mt.releaseDisposables();
    }
    catch (Exception de)
    {
      if (logger.isEnabledFor(Priority.WARN))
      {
        if (logger.isDebugEnabled())
        {
          logger.warn("Cannot release disposables from managed thread: " + de.getMessage(), de);
        }
        else
        {
          logger.warn("Cannot release disposables from managed thread: " + de.getMessage());
        }
      }
    }
  }
}
