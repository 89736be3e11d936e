/*
 * Dispatches a command whose arguments arrive on the transport's stream. dispatch adds empty
 * holders for the in and in/out arguments, receives them all, and unwraps them into argObjs. It
 * then clears the parameter list and creates empty objects for the out arguments. After doCommand
 * runs on the service's proxy, synchronous commands get their out values wrapped into the now
 * empty list and sent back. The transport's parameter list thus serves two phases: in holders
 * first, and out holders after clearParams. The helpers index argTypes, argTypeLengths and argObjs
 * by the same position, and out arguments start at the service's out-parameter offset.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Array;
import java.util.List;

import org.apache.log4j.Logger;

public class ReflectDispatcher implements Dispatcher
{
    static Logger logger = Logger.getLogger(ReflectDispatcher.class);

    /**
     * Set once by the static block to byte[] and its component type byte. They are used for
     * identity checks and array creation, and stay null if the lookup fails.
     */
    private static Class byteArrayClass = null;
    private static Class byteArrayComponentClass = null;

    static
    {
        try
        {
            byteArrayClass = Class.forName("[B");
            byteArrayComponentClass = byteArrayClass.getComponentType( );
        }
        catch (ClassNotFoundException ex)
        {
            // Do nothing
        }
    }

    public void dispatch(HNetTransport trans, CommandService service, byte commandMark)
    {
        long t1 = 0, t2 = 0;
        if (logger.isInfoEnabled( ))
        {
            t1 = System.currentTimeMillis( );
            logger.info("STARTS DISPATCHING: #" + service.getCommandId( ));
        }

        Class[] argTypes = service.getArgTypes( );
        int paramCount = argTypes.length;
        int outParamOffset = service.getOutParamOffset( );
        int[] argTypeLengths = service.getArgTypeLengths( );

        // Step 1: initialize HNetMarshal objects...
        // assign them with local byte array or if it is a HNETFile object, get its instance
        Object[] argObjs = new Object[paramCount];
        // The holders must be in the list before receiveAll, because parseInArguments then reads
        // their values from the same list positions.
        addInParams(trans, argTypes, argTypeLengths, outParamOffset);
        trans.receiveAll(true);
        parseInArguments(trans, argTypes, argTypeLengths, outParamOffset, argObjs);
        // In file arguments are marked multicast exactly when the command mark equals
        // MULTICAST_MARK.
        for (int i = 0; i != outParamOffset; ++i)
            if (argObjs[i] instanceof HNetFile) ((HNetFile) argObjs[i]).setMulticasted(HNetConstants.MULTICAST_MARK == commandMark);
        // Clearing the in holders leaves the list empty. The out holders added after doCommand
        // therefore start at position 0, and getParamCount counts only them.
        trans.clearParams( );

        // Out argument objects are created before doCommand so the command has objects and buffers
        // to fill.
        setOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);

        // Step 2: Call the command object's doCommand method!
        ProxyBase proxy = (ProxyBase) service.getObject( );
        proxy.setTransport(trans);
        service.doCommand(proxy, argObjs);

        // Step 3: add the out arguments and send them!
        if (HNetConstants.SYNC_COMMAND_MARK == commandMark)
        {
            // Out values are added and sent only for SYNC_COMMAND_MARK. For any other mark, the
            // command's out values are not returned.
            addOutParams(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);
            // sendAll is skipped when nothing was added, for example when there are no out
            // arguments.
            if (trans.getParamCount( ) > 0)
                trans.sendAll( );
        }

        if (logger.isInfoEnabled( ))
        {
            t2 = System.currentTimeMillis( );
            logger.info("END DISPATCHING: #" + service.getCommandId( ) + " (laps: " + (t2 - t1) + " ms)");
        }
    }

    /*
     * IN Parameters are added to the transport.
     */
    private static void addInParams(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset)
    {
        HNetMarshal param;
        // Create HNetMarshal objects for in (and in/out also) parameters!
        for (int i = 0; i != outParamOffset; ++i)
        {
            Class argType = argTypes[i];
            // param is reset on each pass, so a type that creates no holder (HNetFile, or a failed
            // instantiation) adds nothing to the list.
            param = null;
            if (argType == byte.class)
            {
                param = new ByteHolder( );
            }
            else if (argType == boolean.class)
            {
                param = new BooleanHolder( );
            }
            else if (argType == char.class)
            {
                param = new CharHolder( );
            }
            else if (argType == int.class)
            {
                param = new IntHolder( );
            }
            else if (argType == long.class)
            {
                param = new LongHolder( );
            }
            else if (argType == short.class)
            {
                param = new ShortHolder( );
            }
            else if (argType == byteArrayClass)
            {
                // Byte array holders are pre-sized from argTypeLengths; for example, a length of
                // 32 gives a 32-byte buffer.
                byte[] bytes = new byte[argTypeLengths[i]];
                param = new ByteArrayHolder(bytes);
            }
            else if (argType == StringBuffer.class)
            {
                // A StringBuffer argument travels as a StringHolder whose length is set from
                // argTypeLengths.
                param = new StringHolder( );
                ((StringHolder) param).setLength(argTypeLengths[i]);
            }
            else if (argType == String.class)
            {
                // no length is set for an in String argument
                param = new StringHolder( );
            }
            else if (argType == HNetFile.class)
            {
                // HNetFile is instantiated in parseInArguments.
            }
            else
            {
                // Any other type is created through its no-argument constructor and cast to
                // HNetMarshal. If either step fails, a warning is logged and param stays null, so
                // nothing is added for it.
                try
                {
                    // all complex types must implement HNetMarshal interface!
                    param = (HNetMarshal) argType.newInstance( );
                }
                catch (Exception ex)
                {
                    logger.warn("parameter cannot be instantiated as HNetMarshal!", ex);
                }
            }
            if (null != param)
                trans.add(param);
        }
    }

    /*
     * After adding parameters in HNetTransport, we may process the list, prepare the args accordingly!
     */
    private static void parseInArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, Object[] argObjs)
    {
        // Unwrap the in (and in/out also) parameters!
        List params = trans.getParamList( );
        for (int i = 0; i != outParamOffset; ++i)
        {
            Class argType = argTypes[i];
            // Index i is looked up only while it lies within the list size; beyond that, param is
            // null.
            Object param = (i < params.size( )) ? params.get(i) : null; // HNetFile in-parameters are not in the list
            if (argType == byte.class)
            {
                argObjs[i] = new Byte(((ByteHolder) param).getValue( ));
            }
            else if (argType == boolean.class)
            {
                argObjs[i] = new Boolean(((BooleanHolder) param).getValue( ));
            }
            else if (argType == char.class)
            {
                argObjs[i] = new Character(((CharHolder) param).getValue( ));
            }
            else if (argType == int.class)
            {
                argObjs[i] = new Integer(((IntHolder) param).getValue( ));
            }
            else if (argType == long.class)
            {
                argObjs[i] = new Long(((LongHolder) param).getValue( ));
            }
            else if (argType == short.class)
            {
                argObjs[i] = new Short(((ShortHolder) param).getValue( ));
            }
            else if (argType == byteArrayClass)
            {
                // The received bytes are copied into a new array of the same length, so the
                // command does not share the holder's buffer.
                byte[] srcBytes = ((ByteArrayHolder) param).getValue( );
                int len = srcBytes.length;
                argObjs[i] = Array.newInstance(byteArrayComponentClass, len);
                System.arraycopy(srcBytes, 0, argObjs[i], 0, len);
            }
            else if (argType == StringBuffer.class)
            {
                // The capacity comes from argTypeLengths, and the received text is appended to it.
                argObjs[i] = new StringBuffer(argTypeLengths[i]);
                ((StringBuffer) argObjs[i]).append(((StringHolder) param).getValue( ));
            }
            else if (argType == String.class)
            {
                argObjs[i] = new String(((StringHolder) param).getValue( ));
            }
            else if (argType == HNetFile.class)
            {
                // A new file object is bound to the transport's input and output streams instead
                // of being taken from the list.
                argObjs[i] = new HNetFile( );
                ((HNetFile) argObjs[i]).setInputStream(trans.getInputStream( ));
                ((HNetFile) argObjs[i]).setOutputStream(trans.getOutputStream( ));
            }
            else
            {
                // Other types pass on the HNetMarshal objects that addInParams created, now
                // holding the received values.
                argObjs[i] = param;
            }
        }
    }

    /**
     * Out arguments get fresh objects. Byte arrays get argTypeLengths[i] bytes, StringBuffers get
     * that capacity, files are bound to the transport streams, and any other type is built through
     * its no-argument constructor.
     */
    private static void setOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
    {
        // Create empty argument objects for out parameters!
        for (int i = outParamOffset; i != paramCount; ++i)
        {
            Class argType = argTypes[i];
            if (argType == byteArrayClass)
            {
                argObjs[i] = Array.newInstance(byteArrayComponentClass, argTypeLengths[i]);
            }
            else if (argType == StringBuffer.class)
            {
                argObjs[i] = new StringBuffer(argTypeLengths[i]);
            }
            else if (argType == HNetFile.class)
            {
                argObjs[i] = new HNetFile( );
                ((HNetFile) argObjs[i]).setInputStream(trans.getInputStream( ));
                ((HNetFile) argObjs[i]).setOutputStream(trans.getOutputStream( ));
            }
            else
            {
                try
                {
                    // If construction fails, a warning is logged and the slot stays null.
                    argObjs[i] = argTypes[i].newInstance( );
                }
                catch (Exception ex)
                {
                    logger.warn("Cannot instantiate parameter!", ex);
                }
            }
        }
    }

    /*
     * Adds the out parameters to the transport after the command call.
     * If the return code is not zero, no further out parameters are added.
     */
    private static void addOutParams(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
    {
        for (int i = outParamOffset; i != paramCount; ++i)
        {
            Class argType = argTypes[i];

            // The return code is added first and then checked. A value of 0 or SUCCESS_SUCCESS
            // lets the loop go on, and any other value returns at once. Out parameters after it
            // are then not added, while those before it already are.
            if (argType == ReturnCode.class)
            {
                ReturnCode retCode = (ReturnCode) argObjs[i];
                trans.add(retCode);
                int rc = retCode.getValue( );
                if (rc != 0 && rc != ReturnCode.SUCCESS_SUCCESS)
                {
                    return;
                }
            }
            else if (argType == StringBuffer.class)
            {
                // A StringBuffer is sent as a StringHolder of its current text, with the declared
                // length from argTypeLengths.
                trans.add(new StringHolder(((StringBuffer) argObjs[i]).toString( ), argTypeLengths[i]));
            }
            else if (argType == HNetFile.class)
            {
                // An out file is added only when it has a file store.
                if (null != ((HNetFile) argObjs[i]).getFileStore( ))
                    trans.add((HNetMarshal) argObjs[i]);
            }
            else if (argType == byteArrayClass)
            {
                // Exactly argTypeLengths[i] bytes are copied into a new holder array; for example,
                // a declared length of 8 copies bytes 0-7 of the command's array.
                byte[] bytes = new byte[argTypeLengths[i]];
                System.arraycopy(argObjs[i], 0, bytes, 0, argTypeLengths[i]);
                trans.add(new ByteArrayHolder(bytes));
            }
            else
            {
                // Remaining types are added as HNetMarshal objects, the same interface addInParams
                // requires of complex in types.
                trans.add((HNetMarshal) argObjs[i]);
            }
        }
    }
}
