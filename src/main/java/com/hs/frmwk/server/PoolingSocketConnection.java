/*
 * Serves one pooled socket on a thread. It calls PoolingHNetProcessor.process repeatedly with the
 * same socket and transport, handling one request per loop. The loop ends when
 * setCanContinue(false) is called, a request throws, or the socket is switched into real-close
 * mode. After every loop the current ManagedThread's disposables are released. At construction the
 * socket is taken out of real-close mode, and it is put back into that mode just before the final
 * shutdown and close.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class represents a connection (session) to the server using hnet method.
 */
public class PoolingSocketConnection implements Runnable
{
  static Logger logger = Logger.getLogger(PoolingSocketConnection.class);

  /**
   * Cleared by setCanContinue, by a failed request, or when the socket is found in real-close
   * mode; it is checked once before each request.
   */
  private boolean canContinue = true;
  private PoolingHNetProcessor processor = null;
  private PoolableSocket socket = null;
  private HNetTransport trans = null;
  private InputStream in = null;
  private OutputStream out = null;

  public PoolingSocketConnection(PoolingHNetProcessor processor, Socket soc, HNetTransport trans, InputStream in, OutputStream out)
  {
    this.processor = processor;
    // The constructor requires a PoolableSocket; any other Socket type fails here with a
    // ClassCastException.
    this.socket = (PoolableSocket) soc;
    // Cleared so the loop can keep running; the loop stops once something sets real-close mode
    // back to true.
    this.socket.setRealCloseMode(false);
    this.trans = trans;
    this.in = in;
    this.out = out;
  }

  public void setCanContinue(boolean canContinue)
  {
    this.canContinue = canContinue;
  }

  public void run()
  {
    try
    {
      // A timeout of 0 means reads wait indefinitely for the next request; if setting it fails,
      // the error is logged and the loop still runs.
      this.socket.setSoTimeout(0);
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        if (logger.isDebugEnabled())
        {
          logger.error("Cannot set socket timeout: " + e.getMessage(), e);
        }
        else
        {
          logger.error("Cannot set socket timeout: " + e.getMessage());
        }
      }
    }

    while (canContinue)
    {
      try
      {
        this.processor.process(this.socket, this.trans);

        // Checked only after a request succeeds; a failed request ends the loop through the catch
        // below.
        if (this.socket.getRealCloseMode())
        {
          this.canContinue = false;
        }
      }
      catch (Exception e)
      {
        // Any exception ends the connection once this iteration's cleanup has run.
        this.canContinue = false;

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

      try
      {
        // Runs every iteration, including the one that failed, so no request leaves disposables on
        // the thread.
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

    //finally, close all.
    this.socket.setRealCloseMode(true);

    // Each shutdown and close swallows its own exception, so a failure in one step does not skip
    // the rest.
    try { this.socket.shutdownInput(); } catch (Exception ce) { }
    try { this.socket.shutdownOutput(); } catch (Exception ce) { }
    // The streams are closed only if they were supplied, since the constructor accepts null for
    // them.
    if (null != this.in) { try { this.in.close(); } catch (Exception ce) { } }
    if (null != this.out) { try { this.out.close(); } catch (Exception ce) { } }
    try { this.socket.close(); } catch (Exception ce) { }
  }
}
