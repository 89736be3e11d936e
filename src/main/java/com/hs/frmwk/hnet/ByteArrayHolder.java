/*
 * Carries a byte array in one of two wire layouts, chosen by the length field. A negative length
 * means variable size, sent as a 4-byte count from NumberUtils followed by the bytes. A
 * non-negative length means a fixed-size field, padded with zeros or cut to fit. unmarshal reads
 * the same layout back, replacing the array when the incoming size differs and filling it in place
 * when it matches, and getByteLength reports the size of whichever layout is in force.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class ByteArrayHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(ByteArrayHolder.class);

    private byte[] value = new byte[0];
    /**
     * Negative (the default -1) selects the length-prefixed layout; zero or more is the fixed
     * field size in bytes, and setCapacity/getCapacity map straight onto this field.
     */
    private int length = -1;

    public ByteArrayHolder() {
        this(null, -1);
    }

    public ByteArrayHolder(byte[] value) {
        this(value, -1);
    }

    public ByteArrayHolder(int length) {
        this(null, length);
    }

    /**
     * A null value leaves an empty array in place, so marshal and getByteLength can read
     * value.length.
     */
    public ByteArrayHolder(byte[] value, int length) {
        if (null != value) {
            this.value = value;
        } else if (this.value.length > 0) {
            this.value = new byte[0];
        }
        this.length = length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return this.length;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    public byte[] getValue() {
        return value;
    }

    /**
     *  Write byte array
     */

    public void marshal(OutputStream out) {
        try {
            if (length < 0) {
                byte[] lenBytes = NumberUtils.toBase256Number(value.length, 4);
                out.write(lenBytes, 0, 4);
                out.write(value);
            } else {
                // Fixed layout example: length 6 with a 4-byte value writes the 4 bytes and then 2
                // zero bytes; with an 8-byte value it writes only the first 6.
                int remSize = length - value.length;
                if (remSize > 0) {
                    out.write(value);
                    byte[] remBytes = new byte[remSize];
                    out.write(remBytes);
                } else {
                    out.write(value, 0, length);
                }
            }
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during sending byteArray parameter", e);
        }
    }

    /*  Read byte array. Without a fixed length, the first 4 bytes contain
     *  the length of the array.
     */

    public void unmarshal(InputStream in) {
        try {
            int readLen = 0;
            int len = length;

            if (length < 0) {
                byte[] lenBytes = new byte[4];
                readLen = IOUtils.read(in, lenBytes, 0, 4);

                if (readLen != 4) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                            "Cannot receive string parameter.");
                }

                len = NumberUtils.toDecimalNumber(lenBytes);
                if (len < 0) {
                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                            "Cannot receive byteArray parameter.");
                }
            }
            // When the expected size differs from the held array, a new array is read and
            // assigned. When it matches, the existing array is overwritten in place, so a
            // reference taken earlier from getValue sees the new content.
            if (value.length != len) {
                value = readBytes(in, len);
                return;
            }

            readLen = IOUtils.read(in, value, 0, len);
            if (readLen != len) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "Cannot receive byteArray parameter.");
            }
        } catch (Exception e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during receiving byteArray parameter", e);
        }
    }

    /**
     * Requests at most BUFFER_LEN (4096) bytes per read and collects them in a
     * ByteArrayOutputStream; for len 10000 that is chunks of 4096, 4096 and 1808. A read of zero
     * or less stops early and raises CANNOT_RECEIVE_PARAMS, and len 0 skips the loop and returns
     * an empty array.
     */
    private static byte[] readBytes(InputStream in, int len) throws IOException {
        byte[] buf = new byte[Math.min(len, HNetConstants.BUFFER_LEN)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
        int remaining = len;
        while (remaining > 0) {
            int n = IOUtils.read(in, buf, 0, Math.min(remaining, buf.length));
            if (n <= 0) {
                break;
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        if (remaining > 0) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "Cannot receive byteArray parameter.");
        }
        return bos.toByteArray();
    }

    public int getByteLength() {
        int len = value.length;

        // The variable layout adds the 4-byte prefix, so a 10-byte value counts as 14; the fixed
        // layout reports the configured length whatever the array size.
        if (length < 0) {
            len += 4;
        } else {
            len = length;
        }
        return len;
    }

    public void setCapacity(int len) {
        setLength(len);
    }

    public int getCapacity() {
        return getLength();
    }


    public String toString() {

        StringBuffer sb = new StringBuffer(super.toString());

        sb.append(" [").append((null != getValue()) ? new String(getValue()) : "null").append("]");

        return sb.toString();
    }
}
