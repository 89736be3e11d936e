/*
 * Serves one request per call on a connection that stays open between calls. Each call reads a
 * 5-byte header from the transport: four characters parsed as the command id, then one mark byte.
 * The id selects a CommandService, whose description can be recorded on the current ManagedThread.
 * The request is then dispatched through the service's own dispatcher, or through a shared
 * ReflectDispatcher if the service has none. setCommandServiceSelector must be called before
 * process, because process uses the selector without a null check. Header errors and unknown
 * commands throw HNetException, and any other exception also reaches the caller.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class represents Super Object Pool aware HNetProcessor.
 */
public class PoolingHNetProcessor
{
  static Logger logger = Logger.getLogger(PoolingHNetProcessor.class);

  /**
   * Has no lookup fallback, unlike InMemoryProcessor; it must be set before the first process
   * call.
   */
  private CommandServiceSelector selector = null;
  private HNetTransportFactory factory = null;
  private Dispatcher defaultDispatcher = null;
  /**
   * When true, each process call writes the service description onto the current thread before
   * dispatching.
   */
  private boolean accessMonitoring = false;

  public PoolingHNetProcessor()
  {
    // Defaults to no access monitoring.
    this(false);
  }

  public PoolingHNetProcessor(boolean accessMonitoring)
  {
    this.accessMonitoring = accessMonitoring;
    this.factory = HNetTransportFactory.getFactory();
    this.defaultDispatcher = new ReflectDispatcher();
  }

  public void setAccessMonitoring(boolean accessMonitoring)
  {
    this.accessMonitoring = accessMonitoring;
  }

  public boolean getAccessMonitoring()
  {
    return this.accessMonitoring;
  }

  /**
   * Process received data from the client socket.
   *
   * @param    soc a Socket
   * @param    trans an HNetTransport
   * @exception Exception
   */
  public void process(Socket soc, HNetTransport trans) throws Exception
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("PoolingHNetProcessor starts a cycle.");
    }


    int commandId = 0;
    byte commandMark = 0;

    try
    {
      // Header layout: bytes 0 to 3 hold the command id as text, and byte 4 holds the command
      // mark.
      byte[] bytes = new byte[5];
      // A single receive call is made; a short read, for example 3 bytes, is treated as a failure
      // and not retried.
      int readLen = trans.receive(bytes, 0, 5);

      if (readLen != 5)
      {
        if (logger.isEnabledFor(Priority.WARN))
        {
          logger.warn("The command id byte size is not 5.");

          if (logger.isDebugEnabled())
          {
            // Dumps only the bytes actually received, for example bytes[0] to bytes[2] after a
            // 3-byte read.
            for (int i=0; i<readLen; ++i)
            {
              logger.debug(new StringBuffer("bytes[").append(i).append("]: ").append(bytes[i]).toString());
            }
          }
        }

        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
      }

      // new String(byte[], int, int) decodes with the platform default charset.
      commandId = CommandIdFormatter.parse(new String(bytes, 0, 4));
      commandMark = bytes[4];

    }
    catch (Exception e)
    {
      // Any failure above, including the HNetException just thrown and parse errors, is replaced
      // by CANNOT_RECEIVE_PARAMS, and the original cause is dropped.
      throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS);
    }

    if (logger.isDebugEnabled())
    {
      logger.debug(new StringBuffer("PoolingHNetProcessor has read commandId: ").append(commandId).append(", commandMark: ").append(commandMark).toString());
    }

    // An exception from selectService is not caught here and goes straight to the caller.
    CommandService service = this.selector.selectService(commandId);

    if (null == service)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        logger.error("Cannot find service for command# " + commandId);
      }

      // No error reply is sent; the exception is left for the caller to handle.
      throw new HNetException(HNetException.PROXY_INVOKE_ERROR);
    }
    else
    {
      //first, try it
      if (this.accessMonitoring)
      {
        try
        {
          // The cast fails if the current thread is not a ManagedThread; the empty catch keeps
          // monitoring from ever stopping the request.
          ManagedThread mt = (ManagedThread) Thread.currentThread();
          mt.setAccessDescription(service.getDescription());
        }
        catch (Exception e)
        {
        }
      }

      // Set before either dispatcher runs, so both see the same context id.
      trans.setContextCommandId(commandId);

      Dispatcher directDispatcher = service.getDirectDispatcher();

      if (null == directDispatcher)
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("PoolingHNetProcessor will dispatch using default dispatcher.");
        }

        this.defaultDispatcher.dispatch(trans, service, commandMark);
      }
      else
      {
        if (logger.isDebugEnabled())
        {
          logger.debug("PoolingHNetProcessor will dispatch using direct dispatcher.");
        }

        // A direct dispatcher receives null in place of the service, while the default dispatcher
        // below receives the service.
        directDispatcher.dispatch(trans, null, commandMark);
      }
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("PoolingHNetProcessor finished a cycle.");
    }

  }

  public void setCommandServiceSelector(CommandServiceSelector selector)
  {
    this.selector = selector;
  }

  private void receiveJunkDataAndSendError(HNetTransport trans) throws Exception
  {
    // The total size must be received first, because it decides how many bytes are then read and
    // discarded.
    IntHolder totalSizeHolder = new IntHolder();
    trans.add(totalSizeHolder);

    try
    {
      trans.receiveAll();
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        if (logger.isDebugEnabled())
        {
          logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage(), e);
        }
        else
        {
          logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage());
        }
      }

      throw e;
    }

    int totalSize = totalSizeHolder.getValue();

    // For a total size of 12, a 12-byte buffer is filled and thrown away; a negative size makes
    // this allocation throw NegativeArraySizeException.
    byte[] junks = new byte[totalSize];

    try
    {
      trans.receive(junks, 0, totalSize);
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        if (logger.isDebugEnabled())
        {
          logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(), e);
        }
        else
        {
          logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
        }
      }

      throw e;
    }

    // Cleared so the IntHolder added earlier is not sent back alongside the ReturnCode.
    trans.clearParams();
    trans.add(new ReturnCode(ReturnCode.UNKNOWN_FUNCTION_CODE));

    try
    {
      // Each of the three steps logs its failure and rethrows it unchanged.
      trans.sendAll();
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        if (logger.isDebugEnabled())
        {
          logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(), e);
        }
        else
        {
          logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
        }
      }

      throw e;
    }
  }
}
