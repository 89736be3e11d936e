/*
 * Wraps a single boolean for the HNet wire format as a fixed two-byte number. marshal encodes 1 or
 * 0 through NumberUtils, and unmarshal reads exactly two bytes and decodes them back. Both the
 * byte length and the capacity are fixed at 2.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Holds a boolean value, sent as a two byte number.
 * The value 0 means false, and the value 1 true.
 *
 */

public class BooleanHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(BooleanHolder.class);

    private boolean value = false;

    public BooleanHolder() {

    }

    public BooleanHolder(boolean value) {
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    /**
     * Writes two bytes, 0 means false and 1 means true.
     */

    public void marshal(OutputStream out) {
        try {
            // The encoding goes through NumberUtils with a width of 2, so the output is two bytes,
            // matching getByteLength.
            out.write((value ? NumberUtils.toBase256Number(1, 2) :
                    NumberUtils.toBase256Number(0, 2)));
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during sending boolean parameter", e);
        }
    }

    /**
     * Reads two bytes
     */

    public void unmarshal(InputStream in) {
        try {
            byte[] bytes = new byte[2];
            int readLen = IOUtils.read(in, bytes, 0, 2);

            // A short read, such as one byte before the stream ends, is reported as
            // CANNOT_RECEIVE_PARAMS instead of being decoded, so a partial value never reaches the
            // field.
            if (readLen != 2) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "Cannot receive boolean parameter.");
            }
            int n = NumberUtils.toDecimalNumber(bytes);
            // Any nonzero number decodes as true, not just 1; a peer sending 2 is read as true.
            this.value = (0 != n);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during receiving boolean parameter", e);
        }
    }

    public int getByteLength() {
        return 2;
    }

    /**
     * Ignored, because the width is fixed at two bytes.
     */
    public void setCapacity(int len) {

    }

    public int getCapacity() {
        return 2;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        sb.append(" [").append(this.getValue()).append("]");

        return sb.toString();
    }
}
