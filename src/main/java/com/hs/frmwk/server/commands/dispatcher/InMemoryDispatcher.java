/*
 * Dispatches a command whose arguments already sit as objects in the transport's parameter list,
 * so none are read from or written to a stream. dispatch first turns that list into an argument
 * array. In and in/out entries, at indexes below the out-parameter offset, become boxed primitives
 * or copies. Out entries reference the list's objects or get fresh buffers. It then attaches the
 * transport to the service's proxy and calls doCommand. Finally it copies the out buffers back
 * into the list's holders and sends the out files. The three helpers index argTypes,
 * argTypeLengths, argObjs and the parameter list by the same position.
 */
package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.BooleanHolder;
import com.hs.frmwk.hnet.ByteArrayHolder;
import com.hs.frmwk.hnet.ByteHolder;
import com.hs.frmwk.hnet.CharHolder;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetFileArrayList;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ShortHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hrmi.ProxyBase;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class InMemoryDispatcher implements Dispatcher
{
    static Logger logger = Logger.getLogger(InMemoryDispatcher.class);

    /**
     * Set once by the static block to the byte[] class and its component type byte. Entries of
     * argTypes are compared with them by identity to choose the byte array branches. If the lookup
     * fails, both stay null.
     */
    private static Class byteArrayClass = null;
    private static Class byteArrayComponentClass = null;

    static
    {
        try
        {
            // "[B" is the JVM class name of byte[].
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
        // t1 and t2 are set only when info logging is on, so the elapsed time is measured and
        // printed only then.
        long t1 = 0, t2 = 0;
        if (logger.isInfoEnabled())
        {
            t1 = System.currentTimeMillis();
            logger.info("STARTS DISPATCHING: #" + service.getCommandId( ));
        }

        Class[] argTypes = service.getArgTypes( );
        int paramCount = argTypes.length;
        // Arguments at indexes 0 to outParamOffset-1 are in or in/out, and the rest are out. For
        // example, with five types and an offset of 3, indexes 0-2 are copied from the list and
        // 3-4 are treated as out.
        int outParamOffset = service.getOutParamOffset( );
        int[] argTypeLengths = service.getArgTypeLengths( );

        // Step 1: take the arguments from the transport's parameter list...
        // copy primitives, byte arrays and strings; reference other objects directly
        Object[] argObjs = new Object[paramCount];

        // The two calls fill disjoint index ranges of argObjs, so together they set every slot
        // before doCommand sees the array.
        setInArguments(trans, argTypes, argTypeLengths, outParamOffset, argObjs);
        setOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);

        // Step 2: Call the command object's doCommand method!
        ProxyBase proxy = (ProxyBase) service.getObject( );
        proxy.setTransport(trans);
        // sendOutArguments reads argObjs after this call, so whatever the command writes into the
        // out buffers is what gets copied back into the holders.
        service.doCommand(proxy, argObjs);

        // Step 3: send the out file arguments!
        sendOutArguments(trans, argTypes, argTypeLengths, outParamOffset, paramCount, argObjs);

        if (logger.isInfoEnabled( ))
        {
            t2 = System.currentTimeMillis( );
            logger.info("END DISPATCHING: #" + service.getCommandId( ) + " (laps: " + (t2 - t1) + " ms)");
        }
    }

    /*
     * In MEMORY dispatching, initialize arguments with given references
     */
    private static void setInArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, Object[] argObjs)
    {
        // Unwrap the in (and in/out also) parameters!
        List params = trans.getParamList( );
        for (int i = 0; i != outParamOffset; ++i)
        {
            Class argType = argTypes[i];
            Object param = params.get(i);
            if (argType == byte.class)
            {
                // Primitive holders are unwrapped into boxed values because argObjs holds Objects.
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
                byte[] srcBytes = ((ByteArrayHolder) param).getValue( );
                int len = srcBytes.length;
                // The holder's bytes are copied into a new array of the same length, so the
                // command works on its own copy. An empty holder array yields an empty copy.
                argObjs[i] = Array.newInstance(byteArrayComponentClass, len);
                System.arraycopy(srcBytes, 0, argObjs[i], 0, len);
            }
            else if (argType == StringBuffer.class)
            {
                // The StringBuffer's initial capacity comes from argTypeLengths, and then the
                // holder's text is appended. The buffer still grows if the text is longer.
                argObjs[i] = new StringBuffer(argTypeLengths[i]);
                ((StringBuffer) argObjs[i]).append(((StringHolder) param).getValue( ));
            }
            else if (argType == String.class)
            {
                argObjs[i] = new String(((StringHolder) param).getValue( ));
            }
            else if (argType == HNetFile.class)
            {
                // The list's own file object is passed on, and its own file store is also recorded
                // as its remote file store.
                argObjs[i] = param;
                ((HNetFile) argObjs[i]).setRemoteFileStore(((HNetFile) param).getFileStore( ));
            }
            else if (argType == HNetFileArrayList.class)
            {
                argObjs[i] = param;
                // Each file in the list gets the same treatment, with its file store set as its
                // remote file store.
                Iterator it = ((HNetFileArrayList) argObjs[i]).iterator( );
                while (it.hasNext( ))
                {
                    HNetFile hnf = (HNetFile) it.next( );
                    hnf.setRemoteFileStore(hnf.getFileStore( ));
                }
            }
            else
            {
                // this is an object, just reference it!
                argObjs[i] = param;
            }
        }
    }

    /*
     * In MEMORY dispatching, initialize arguments with given references
     * Out parameters reference the transport's objects directly.
     */
    private static void setOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
    {
        // Reference the out parameters!
        List params = trans.getParamList( );
        // Each out slot first references the list's object. Only byte arrays and StringBuffers are
        // then replaced by fresh buffers sized from argTypeLengths; for example, a length of 16
        // gives a zeroed 16-byte array.
        for (int i = outParamOffset; i != paramCount; ++i)
        {
            Class argType = argTypes[i];
            Object param = params.get(i);
            argObjs[i] = param;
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
                ((HNetFile) argObjs[i]).setRemoteFileStore(((HNetFile) param).getFileStore( ));
            }
            else if (argType == HNetFileArrayList.class)
            {
                // Files in an out list get their own file store set as their remote file store,
                // which sendOutArguments checks before sending them.
                Iterator it = ((HNetFileArrayList) argObjs[i]).iterator( );
                while (it.hasNext( ))
                {
                    HNetFile hnf = (HNetFile) it.next( );
                    hnf.setRemoteFileStore(hnf.getFileStore( ));
                }
            }
        }
    }

    /*
     * After command call is issued, copy byte array and string buffer arguments into their holders,
     * and send every out file that has a remote file store.
     */
    private static void sendOutArguments(HNetTransport trans, Class[] argTypes, int[] argTypeLengths, int outParamOffset, int paramCount, Object[] argObjs)
    {
        // Runs after doCommand. The fresh byte array and StringBuffer created in setOutArguments
        // are written back into the list's holders, because the command only saw those buffers.
        List params = trans.getParamList( );
        for (int i = outParamOffset; i != paramCount; ++i)
        {
            Class argType = argTypes[i];
            Object param = params.get(i);
            if (argType == byteArrayClass)
            {
                ((ByteArrayHolder) param).setValue((byte[]) argObjs[i]);
            }
            else if (argType == StringBuffer.class)
            {
                ((StringHolder) param).setValue(argObjs[i].toString( ));
            }
            else if (argType == HNetFile.class)
            {
                // A file is sent only when a remote file store is set; otherwise it is left as it
                // is.
                if (null != ((HNetFile) param).getRemoteFileStore( ))
                    ((HNetFile) param).send( );
            }
            else if (argType == HNetFileArrayList.class)
            {
                Iterator it = ((HNetFileArrayList) param).iterator( );
                while (it.hasNext( ))
                {
                    HNetFile hnf = (HNetFile) it.next( );
                    if (null != hnf.getRemoteFileStore( ))
                        hnf.send( );
                }
            }
        }
    }
}
