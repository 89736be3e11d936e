/*
 * Describes one numbered command bound to a reflected method: it holds the target class name, the
 * Method to call, the argument types and per-argument lengths, the index where output parameters
 * begin and an optional direct Dispatcher. A caller gets a fresh target instance from getObject
 * and passes it with the argument array to doCommand, which invokes the method reflectively and
 * wraps any failure in an HNetException. Whenever a class name is given, the class is loaded at
 * once through the thread's context class loader, and a failed load is silently tolerated.
 */
package com.hs.frmwk.server.commands.service;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public class HNetCommandService
    implements CommandService
{
    static Logger logger
        = Logger.getLogger (HNetCommandService.class);

    private int     commandId       = 0;
    private String  className       = null;
    private Class   clazz           = null;
    private Method  m               = null;

    private Class[] argTypes        = null;
    private int[]   argLengths      = null;
    /**
     * Index of the first output parameter in the argument array; stays -1 until setOutParamOffset
     * is called.
     */
    private int     outParamOffset  = -1;
    /**
     * Mirrors argTypes.length, is set only by setArgTypes, and limits how many arguments doCommand
     * logs.
     */
    private int     argCount        = 0;

    /**
     * Set by WSDLCommandServiceSelector when direct dispatch is configured; this class only stores
     * and returns it.
     */
    private Dispatcher directDispatcher = null;
    private String     description      = null;

    public HNetCommandService ()
    {
        // do nothing
    }

    public HNetCommandService (int commandId, String className, Method m)
    {
        this.commandId = commandId;
        this.className = className;

        try
        {
            // Any load failure is swallowed, so clazz stays null and getObject later returns null.
            clazz
                = Thread.currentThread ().getContextClassLoader ().loadClass (this.className);
        }
        catch (Exception e)
        {
            // do nothing
        }

        this.m = m;
    }

    public HNetCommandService (int commandId, String className)
    {
        this (commandId, className, null);
    }

    public HNetCommandService (int commandId, Method m)
    {
        this (commandId, null, m);
    }

    public void setCommandId (int commandId)
    {
        this.commandId = commandId;
    }

    public int getCommandId ()
    {
        return commandId;
    }

    public void setClassName (String className)
    {
        this.className = className;

        try
        {
            // On failure the previously loaded class is kept, because clazz is only overwritten
            // when loadClass returns.
            clazz
                = Thread.currentThread ().getContextClassLoader ().loadClass (this.className);
        }
        catch (Exception e)
        {
            // do nothing
        }
    }

    public String getClassName ()
    {
        return className;
    }

    public void setMethod (Method m)
    {
        this.m = m;
    }

    public Method getMethod ()
    {
        return m;
    }

    public void setOutParamOffset (int outParamOffset)
    {
        this.outParamOffset = outParamOffset;
    }

    public int getOutParamOffset ()
    {
        return outParamOffset;
    }

    public void setArgTypes (Class[] argTypes)
    {
        this.argTypes = argTypes;
        // A null array throws NullPointerException here, and argCount is not updated if the array
        // is later changed through getArgTypes.
        this.argCount = argTypes.length;
    }

    public Class[] getArgTypes ()
    {
        return argTypes;
    }

    public void setArgTypeLengths (int[] argLengths)
    {
        this.argLengths = argLengths;
    }

    public int[] getArgTypeLengths ()
    {
        return argLengths;
    }

    public Object getObject ()
    {
        Object obj = null;

        try
        {
            // Uses the no-argument constructor; a null clazz or a failing constructor yields null
            // rather than an exception.
            obj = clazz.newInstance ();
        }
        catch (Exception e)
        {
            // do nothing
        }

        return obj;
    }

    public void doCommand (Object obj, Object[] args)
    {
        try
        {
            if (logger.isDebugEnabled ())
            {
                logger.debug ("doCommand starts...");

                // Only the first argCount entries are logged, which is none until setArgTypes has
                // been called.
                for (int i=0; i!=argCount; ++i)
                {
                    logger.debug ("args[" + i + "]=" + args[i]);
                }
            }

            // Exceptions thrown by the target method arrive wrapped in InvocationTargetException
            // and are wrapped again below.
            m.invoke (obj, args);
        }
        catch (Exception e)
        {
            // Rethrown as an unchecked HNetException with the cause attached, since doCommand
            // declares no checked exceptions.
            throw new HNetException (HNetException.PROXY_INVOKE_ERROR,
                                     "Exception occurred during invoking reflection service.", e);
        }
    }

    public void setDirectDispatcher (Dispatcher dispatcher)
    {
        this.directDispatcher = dispatcher;
    }

    public Dispatcher getDirectDispatcher ()
    {
        return directDispatcher;
    }

    public String getDescription ()
    {
        // Built once and cached, so command id 42 gives HNETCMD-42 and a later setCommandId does
        // not change it.
        if (null == description)
        {
            description = new StringBuffer ("HNETCMD-").append (commandId).toString ();
        }

        return description;
    }

    public String toString ()
    {
        // Produces the class name, a colon, then class name and method text with no separator
        // between them, then " #" and the id; unset parts become empty strings.
        return new StringBuffer (getClass ().getName ())
                   .append (": ").append ( ((null != className)
                                            ? className
                                            : ""))
                   .append ( ((null != m)
                              ? m.toString ()
                              : ""))
                   .append (new StringBuffer (" #").append (commandId).toString ()).toString ();
    }
}
