package com.hs.frmwk.hnet.util;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * The class contains the utility methods for marshaling and unmarshaling of
 * java primitive types and commonly used objects for HNet. There are same
 * number of marshal/umarshalling methods for each type.
 */
public class MarshalUtils {

	static Logger logger = Logger.getLogger(MarshalUtils.class);
	
    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling boolean value
     */
    public static int marshal(OutputStream out, boolean val) {
        int len = 0;
        try {
            // A boolean is sent as a 2-byte number, 1 for true and 0 for false, so
            // unmarshalBoolean must read exactly two bytes. The length is assigned inside the
            // call, so the value returned always matches the width that was encoded.
            out.write(NumberUtils.toBase256Number(val?1:0, len = 2));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling boolean parameter", e);
        }
        return len;
    }

    /**
     * Unmarshals any boolean value send by a peer through <i>input</i>
     * parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized boolean value.
     */
    public static boolean unmarshalBoolean(InputStream in) {
        boolean ret = false;
        try {
            // This width must stay equal to the 2 used in marshal(OutputStream, boolean).
            // Otherwise every field that follows is read out of step.
            byte[] buffer = new byte[2];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            // A short read means the peer stream ended early. It is reported as a receive failure
            // rather than decoding a half-filled buffer.
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling boolean parameter");
            }
            // Any nonzero value reads as true, not just 1.
            ret = (0!=NumberUtils.toDecimalNumber(buffer));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling boolean parameter", e);
        }
        return ret;
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling byte value
     */
    public static int marshal(OutputStream out, byte val) {
        try {
            // OutputStream.write(int) sends only the low 8 bits of its argument, so the byte goes
            // out unchanged as a single byte.
            out.write(val);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling byte parameter", e);
        }
        return 1;
    }

    /**
     * Unmarshals any byte value send by a peer through <i>input</i> parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized byte value.
     */
    public static byte unmarshalByte(InputStream in) {
        byte ret = (byte) 0;
        try {
            ret = (byte)in.read();
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling byte parameter", e);
        }
        return ret;
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling byte array
     */
    public static int marshal(OutputStream out, byte[] val) {
        try {
            // The whole array is written with no length prefix, so the receiver must already know
            // the count to pass to unmarshalByteArray.
            out.write(val);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling byteArray parameter", e);
        }
        return val.length;
    }

    /**
     * Marshals the portion of <i>val</i> byte array parameter to a peer through
     * <i>output</i> parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling byte array
     */
    public static int marshal(OutputStream out, byte[] val, int off, int len) {
        try {
            out.write(val, off, len);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling byteArray parameter", e);
        }
        return len;
    }

    /**
     * Unmarshals <i>len</i> number of bytes sent by a peer through
     * <i>input</i> parameter. The returned byte array length will be
     * <i>len</i>.
     * 
     * @param in
     *            InputStream from peer
     * @param len
     *            number of bytes to read
     * @return deserialized byte array.
     */
    public static byte[] unmarshalByteArray(InputStream in, int len) {
        // A negative len fails with NegativeArraySizeException before anything is read. A len of
        // zero yields an empty array.
        byte[] ret = new byte[len];
        int rcv = 0;
        try {
            rcv = IOUtils.read(in, ret, 0, len);
            if (rcv != len) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling byteArray parameter");
            }
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling byteArray parameter", e);
        }
        return ret;
    }

    /**
     * Unmarshals <i>len</i> number of bytes sent by a peer through
     * <i>input</i> parameter into <i>val</i>, starting at <i>off</i>.
     * 
     * @param val
     *            the byte array to fill
     * @param off
     *            the offset
     * @param len
     *            number of bytes to read
     * @param in
     *            InputStream from peer
     * 
     */
    public static void unmarshalByteArray(InputStream in, byte[] val, int off, int len) {
        int rcv = 0;
        try {
            rcv = IOUtils.read(in, val, off, len);
            // Receiving anything other than exactly len bytes is a receive failure, as in the
            // allocating variant above.
            if (rcv != len) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling byteArray parameter");
            }
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling byteArray parameter", e);
        }
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling char value
     */
    public static int marshal(OutputStream out, char val) {
        try {
            ((DataOutputStream) out).writeChar(val);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling char parameter", e);
        }
        return 2;
    }

    /**
     * Unmarshals any char value send by a peer through <i>input</i> parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized char value.
     */
    public static char unmarshalChar(InputStream in) {
        char ret = (char) 0;
        try {
            // The same cast rule applies as for writing. readChar throws EOFException when fewer
            // than two bytes remain, and that lands in the IOException handler.
            ret = ((DataInputStream) in).readChar();
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling char parameter", e);
        }
        return ret;
    }

    static public int marshalCommandId(OutputStream out, int commandId) {
        try {
        	// The command id frame is 4 bytes of formatted id followed by one SYNC_COMMAND_MARK
        	// byte, 5 bytes in all.
        	byte[] buffer = new byte[5];
        	String str = CommandIdFormatter.format(commandId);
        	// Only the first 4 bytes of the formatted id are copied. A shorter encoding throws
        	// IndexOutOfBoundsException here, and longer ones are cut. getBytes uses the platform
        	// default charset.
        	System.arraycopy(str.getBytes(), 0, buffer, 0, 4);
        	buffer[4] = HNetConstants.SYNC_COMMAND_MARK;
        	out.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling commandId parameter", e);
        } catch (NumberFormatException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "NumberFormatException during marshaling commandId parameter", e);
        }
        return 5;
    }
    
    static public int unmarshalCommandId(InputStream in) {
        int ret = 0;
        try {
            // The whole 5-byte frame is read, so the trailing mark byte is consumed along with the
            // id. Only the first 4 bytes are parsed.
            byte[] buffer = new byte[5];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling commandId parameter");
            }
            // The text is decoded with the default charset, which must match the one used by
            // marshalCommandId on the sending side.
            ret = CommandIdFormatter.parse(new String(buffer, 0, 4));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling commandId parameter", e);
        } catch (NumberFormatException ne) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "Cannot parse command id.", ne);
        }
        return ret;
    }
    
    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling int value
     */
    public static int marshal(OutputStream out, int val) {
        int len = 0;
        try {
            // An int always occupies 4 bytes, a long 8 and a short 2. Each unmarshal method reads
            // that same fixed width.
            out.write(NumberUtils.toBase256Number(val, len = 4));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling int parameter", e);
        }
        return len;
    }

    /**
     * Unmarshals any int value send by a peer through <i>input</i> parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized int value.
     */
    public static int unmarshalInt(InputStream in) {
        int ret = 0;
        try {
            byte[] buffer = new byte[4];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling int parameter");
            }
            ret = NumberUtils.toDecimalNumber(buffer);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling int parameter", e);
        }
        return ret;
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling long value
     */
    public static int marshal(OutputStream out, long val) {
        int len = 0;
        try {
            out.write(NumberUtils.toBase256Number(val, len = 8));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling long parameter", e);
        }
        return len;
    }

    /**
     * Unmarshals any long value send by a peer through <i>input</i> parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized long value.
     */
    public static long unmarshalLong(InputStream in) {
        long ret = 0;
        try {
            byte[] buffer = new byte[8];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling long parameter");
            }
            // Eight bytes can exceed the int range, hence the long variant of the decoder.
            ret = NumberUtils.toDecimalNumberLong(buffer);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling long parameter", e);
        }
        return ret;
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            primitive value
     * @return byteLength after marshaling short value
     */
    public static int marshal(OutputStream out, short val) {
        int len = 0;
        try {
            out.write(NumberUtils.toBase256Number(val, len = 2));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling short parameter", e);
        }
        return len;
    }

    /**
     * Unmarshals any short value send by a peer through <i>input</i> parameter.
     * 
     * @param in
     *            InputStream from peer
     * @return deserialized short value.
     */
    public static short unmarshalShort(InputStream in) {
        short ret = 0;
        try {
            byte[] buffer = new byte[2];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling short parameter");
            }
            // The cast keeps only the low 16 bits of the decoded value.
            ret = (short) NumberUtils.toDecimalNumber(buffer);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling short parameter", e);
        }
        return ret;
    }

    /**
     * Marshals any string with given number of <i>length</i> bytes to
     * <i>Output</i> parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param str
     *            string value
     * @param length
     *            number of bytes wrote to the stream
     * @return length.
     */
    public static int marshal(OutputStream out, String str, int length) {
        try {
        	// The field has a fixed width: the zero-filled buffer pads short strings and Math.min
        	// truncates long ones. For example, "abc" with length 5 sends 'a','b','c',0,0, and
        	// with length 2 it sends 'a','b'. A null string sends length zero bytes.
        	byte[] buffer = new byte[length];
        	// Truncation counts encoded bytes, not chars, so a multi-byte character in the default
        	// charset may be cut in the middle.
        	byte[] tmp = (null != str) ? str.getBytes() : new byte[0];
        	System.arraycopy(tmp, 0, buffer, 0, Math.min(length, tmp.length));
            out.write(buffer, 0, buffer.length);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshaling string parameter", e);
        }
        return length;
    }

    /**
     * Unmarshals any string send by a peer through <i>input</i> parameter. The
     * number of bytes that will be read is <i>length</i>.
     * 
     * @param in
     *            InputStream from peer
     * @param length
     *            number of bytes that will be read from the stream
     * @return deserialized string value.
     */
    public static String unmarshalString(InputStream in, int length) {
        String ret = null;
        try {
            byte[] buffer = new byte[length];
            int len = IOUtils.read(in, buffer, 0, buffer.length);
            if (len != buffer.length) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "IOException during unmarshaling string parameter");
            }
            int i;
            // The first zero byte ends the string, which removes the padding that marshal adds. If
            // no zero byte is found, the whole field is used. For example, 'a','b','c',0,0 gives
            // "abc". A string that itself contains a zero byte comes back cut at that byte.
            for (i = 0; i != len; ++i) {
                if (0 == buffer[i]) {
                    break;
                }
            }
            ret = new String(buffer, 0, i);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshaling string parameter", e);
        }
        return ret;
    }

    /**
     * Marshals the <i>val</i> parameter to a peer through <i>output</i>
     * parameter.
     * 
     * @param out
     *            OutputStream toward peer
     * @param val
     *            HNetMarshalObject value
     * @return byteLength after marshaling HNetMarshal value
     */
    public static int marshal(OutputStream out, HNetMarshal val) {
        // The return value is whatever the object reports, not a count of the bytes actually
        // written to the stream.
        val.marshal(out);
        return val.getByteLength();
    }

    /**
     * Unmarshals any HNetMarshal value send by a peer through <i>input</i>
     * parameter.
     * 
     * @param in
     *            InputStream from peer
     * @param val
     *            target HnetMarshal object
     * @return byte length of the unmarshaled object.
     */
    public static int unmarshal(InputStream in, HNetMarshal val) {
        // The length is read after unmarshal, so it reflects the state just decoded.
        val.unmarshal(in);
        return val.getByteLength();
    }

    /**
     * Converts the given HNetMarshal object to byte array.
     * 
     * @param val
     *            target HnetMarshal object
     * @return marshaled byte array
     */
    public static byte[] toByteArray(HNetMarshal val) {
        byte[] ret = null;
        ByteArrayOutputStream baos = null;
        try {
            // The capacity is only a starting size; the buffer grows for larger objects.
            baos = new ByteArrayOutputStream(4 * 1024);
            // Wrapping the stream in a DataOutputStream lets any char marshaling inside the object
            // pass the cast that marshal(OutputStream, char) performs.
            val.marshal(new DataOutputStream(baos));
            baos.flush();
            ret = baos.toByteArray();
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during marshal HNetMarshal parameter", e);
        } finally {
            if (null != baos) {
                try {
                    // Closing a ByteArrayOutputStream has no effect, so failures here are ignored.
                    baos.close();
                } catch (Exception ce) {
                }
            }
        }
        return ret;
    }

    /**
     * Reconstruct HnetMarshal object from byte array.
     * 
     * @param val
     *            target HnetMarshal object
     * @param buffer
     *            byte array to be parsed
     */
    public static void fromByteArray(HNetMarshal val, byte[] buffer) {
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(buffer);
            // A DataInputStream is needed for the cast in unmarshalChar. Bytes left in the buffer
            // after the object finishes are ignored. A null buffer fails in the constructor and is
            // reported as a receive failure.
            val.unmarshal(new DataInputStream(bais));
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during unmarshal HNetMarshal parameter", e);
        } finally {
            if (null != bais) {
                try {
                    bais.close();
                } catch (Exception ce) {
                }
            }
        }
    }
}
