/*
 * Runs a command already carried in an HNetTransport, with no socket involved. The transport's
 * command id selects a CommandService through a CommandServiceSelector, and the transport is then
 * handed to an InMemoryDispatcher. If no selector was set, one is looked up by JNDI name on first
 * use and kept for later calls. The socket and timeout setters do nothing, and their getters
 * return false or 0. When no service matches, the first ReturnCode in the transport's parameters
 * is set to UNKNOWN_FUNCTION_CODE. Lookup, selection and dispatch failures are only logged and
 * never rethrown.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.InMemoryDispatcher;

import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class represents local processor.
 * 
 *<pre>
 * <b>Warning</b>:
 *   this class doesn't support socket related methods.
 *</pre>
 */
public class InMemoryProcessor implements CommandProcessor
{
  static Logger logger = Logger.getLogger(InMemoryProcessor.class);

  /**
   * Stays null until set here or until the first process call fills it from the naming lookup;
   * after that the lookup is skipped.
   */
  private CommandServiceSelector selector = null;
  private Dispatcher defaultDispatcher = null;

  public InMemoryProcessor()
  {
    // Fixed at construction; every dispatch in process goes through this one instance.
    this.defaultDispatcher = new InMemoryDispatcher();
  }

  public void setCommandServiceSelector(CommandServiceSelector selector)
  {
    this.selector = selector;
  }

  public CommandServiceSelector getCommandServiceSelector()
  {
    return this.selector;
  }

  /**
   * Ignored, so getHeaderWithoutRequestedCommandId always reports false whatever was passed.
   */
  public void setHeaderWithoutRequestedCommandId(boolean value)
  {
  }

  public boolean getHeaderWithoutRequestedCommandId()
  {
    return false;
  }

  /**
   * Ignored, like the other timeout setter; both timeout getters always return 0.
   */
  public void setConnectionTimeout(int connectionTimeout)
  {
  }

  public int getConnectionTimeout()
  {
    return 0;
  }

  public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader)
  {
  }

  public int getConnectionTimeoutForHeader()
  {
    return 0;
  }

  public void setAccessMonitoring(boolean accessMonitoring)
  {
  }

  public boolean getAccessMonitoring()
  {
    return false;
  }

  /**
   * Does nothing; requests reach this processor only through process(HNetTransport).
   */
  public void process(Socket soc)
  {
  }

  /**
   * Processes received data from the client socket.
   *
   * @param    trans an HNetTransport
   */
  public void process(HNetTransport trans)
  {
    if (logger.isDebugEnabled())
      logger.debug("Processing request");

    // The id is taken from the transport as it is, since no header bytes are read here.
    int commandId = trans.getCommandId();
    // Always 0 here; it is passed unchanged to the dispatcher and to the error path.
    byte commandMark = 0;

    //if command service selector is null then lookup and use them.
    if (null == this.selector)
    {
      try
      {
        InitialContext context = new InitialContext();
        // The result is stored in the field, so later calls reuse it instead of looking it up
        // again.
        this.selector = (CommandServiceSelector) context.lookup("COMMAND-SERVICE-SELECTOR");
      }
      catch (Exception ne)
      {
        if (logger.isEnabledFor(Priority.ERROR))
        {
          // After a failed lookup the method returns with the transport's parameters untouched, so
          // no ReturnCode is set.
          logger.error("Cannot lookup command-service-selector: " + ne.getMessage());
        }

        // can't do anything after this...
        return;
      }
    }

    //getting CommandService from service selector
    CommandService service = null;

    try
    {
      // An exception here also returns without touching any ReturnCode, unlike the null-service
      // case below.
      service = this.selector.selectService(commandId);
    }
    catch (Exception e)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        // The full stack trace is logged only when debug is enabled; otherwise only the message is
        // logged.
        if (logger.isDebugEnabled())
        {
          logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage(), e);
        }
        else
        {
          logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage());
        }
      }

      // can't do anything after this...
      return;
    }

    if (null == service)
    {
      if (logger.isEnabledFor(Priority.ERROR))
      {
        logger.error("Cannot find service for command# " + commandId);
      }

      // A missing service is reported in the transport's parameters instead of being dispatched.
      this.receiveJunkDataAndSendError(trans, commandMark);
    }
    else
    {
      // Set before dispatch so the id is already on the transport when the dispatcher runs.
      trans.setContextCommandId(commandId);

      try
      {
        // Exceptions from dispatch are logged and swallowed, so the caller cannot tell that the
        // dispatch failed.
        this.defaultDispatcher.dispatch(trans, service, commandMark);
      }
      catch (Exception e)
      {
        if (logger.isEnabledFor(Priority.ERROR))
        {
          if (logger.isDebugEnabled())
          {
            logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage(), e);
          }
          else
          {
            logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage());
          }
        }
      }
    }
  }

  private void receiveJunkDataAndSendError(HNetTransport trans, byte commandMark)
  {
    // Only the first ReturnCode in the list is changed; if the list holds none, nothing changes.
    List params = trans.getParamList();
    Iterator it = params.iterator();

    while (it.hasNext())
    {
      Object p = it.next();

      // For parameters [String, ReturnCode A, ReturnCode B], only A gets UNKNOWN_FUNCTION_CODE,
      // because the loop breaks after the first match.
      if (p instanceof ReturnCode)
      {
        ((ReturnCode) p).setValue(ReturnCode.UNKNOWN_FUNCTION_CODE);
        break;
      }
    }
  }
}
