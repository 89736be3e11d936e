package com.hs.frmwk.hnet;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * HNetException occurs at any network error handling.
 */

public class HNetException extends RuntimeException {

    /**
     * Maximum System Error number
     */

    public static final int MAX_ERROR_NUMBER = 999;

    /**
     * General error
     */

    public static final int GENERAL_ERROR	= MAX_ERROR_NUMBER;

    /**
     * Connection refused to target computer
     */

    public static final int CONNECTION_REFUSED = 1;

    /**
     * Can't find an accessible route to the target computer
     */

    public static final int NO_ROUTE_TO_HOST = 2;

    /**
     * Cannot start TCP connection
     */

    public static final int TCP_ERROR = 3;

    /**
     * Client socket error
     */

    public static final int SOCKET_ERROR= 4;

    /**
     * The client could not receive any reply from the target computer in time.
     */

    public static final int SOCKET_TIMEOUT = 5;

    /**
     * Target computer cannot be found
     */

    public static final int UNKNOWN_HOST = 6;

    /**
     * Network communication interrupted
     */

    public static final int NET_INTERRUPTED = 7;

    /**
     * IOException during network communication
     */

    public static final int NET_IO_ERROR = 8;

    /**
     * Can not serialize a parameter
     */

    public static final int PARAM_NOT_SERIALIZABLE = 31;

    /**
     * IOException during creating ObjectStream
     */

    public static final int OBJECT_STREAM_ERROR = 32;

    /**
     * ObjectStream was corrupted during invocation of a command
     */

    public static final int OBJECT_STREAM_CORRUPTED = 33;

    /**
     * Can not receive reply from server during sync invocation of a command
     */

    public static final int SYNC_FAILED = 34;

    /**
     *  Can not receive params of command, or serialized return of command
     */

    public static final int CANNOT_RECEIVE_PARAMS = 35;

    /**
     *  Error invoking the implementing method
     */

    public static final int PROXY_INVOKE_ERROR = 36;

    /**
     *  Can not send params of command, or serialized return of command
     */

    public static final int CANNOT_SEND_PARAMS = 37;

    /**
     * Codes 1 to 30 are network faults and 31 and up are parameter and invocation faults; the
     * default of 0 is neither.
     */
    private int faultCode = 0;

    /**
     * Kept in its own field; getCause() returns this one, not the one held by Throwable.
     */
    private Throwable cause = null;

    /**
     * Constructs an exception with the default message.
     */

    public HNetException(int faultCode) {
        this(faultCode, "HNetException", null);
    }

    /**
     * Constructs an exception with the specified detail message.
     */

    public HNetException(int faultCode, String msg) {
        this(faultCode, msg, null);
    }

    /**
     * Constructs an exception with the specified exception.
     */

    public HNetException(int faultCode, Throwable cause) {
        // cause must not be null, since its message is read before delegating.
        this(faultCode, cause.getMessage(), cause);
    }

    /**
     *  Constructs an exception with the specified message and the specified exception.
     */

    public HNetException(int faultCode, String msg, Throwable cause) {
        super(msg);
        this.faultCode = faultCode;
        this.cause = cause;
    }

    /**
     * Whether a network error
     */

    public boolean isNetworkFault() {
        // GENERAL_ERROR (999) and the parameter codes from 31 do not count as network faults.
        return faultCode > 0 && faultCode < 31;
    }

    /**
     * Returns system error number to client.
     */

    public int getFaultCode() {
        return faultCode;
    }

    /**
     * Returns the cause .
     */

    public Throwable getCause() {
        return this.cause;
    }

    /**
     * Returns an exception message.
     */

    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Returns a short description of this exception.
     */

    public String toString() {
        // Gives, for example, "[HNetException: 35] Cannot receive boolean parameter."
        StringBuffer sb = new StringBuffer("[HNetException: ").append(faultCode).append("] ").append(super.getMessage());

        return sb.toString();
    }

    /**
     * Returns the cause of this exception.
     */

    public Throwable fillInStackTrace() {
        // Throwable calls this while constructing, before cause is assigned, so no stack trace of
        // this exception is recorded.
        return cause;
    }

    /**
     * Prints a stack trace for this exception to System.err.
     */

    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints a stack trace for this exception to the given print stream.
     */

    public void printStackTrace(PrintStream s) {
        // Prints only the class name, then the cause's trace if there is one; the message itself
        // is not printed.
        s.println(this.getClass().getName());
        if (null != cause) {
            cause.printStackTrace(s);
        }
    }

    /**
     * Prints a stack trace for this exception to the given print writer.
     */

    public void printStackTrace(PrintWriter s) {
        s.println(this.getClass().getName());
        if (null != cause) {
            cause.printStackTrace(s);
        }

        // Flushed here so the output reaches the writer's target even if the caller never flushes.
        s.flush();
    }
}
