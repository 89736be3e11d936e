/*
 * Wraps one byte for the HNet wire format, written and read as one raw byte with no prefix; the
 * byte length and capacity are fixed at 1, and setCapacity does nothing.
 */
package com.hs.frmwk.hnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteHolder implements HNetMarshal {
    private byte value = 0;

    public ByteHolder() {

    }

    public ByteHolder(byte value) {
        this.value = value;
    }

    public void setValue(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }

    /**
     * Write single byte
     */

    public void marshal(OutputStream out) {
        try {
            // OutputStream.write(int) sends only the low 8 bits, so the signed byte goes out
            // unchanged.
            out.write(value);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during sending byte parameter", e);
        }
    }

    /**
     * Read single byte
     */

    public void unmarshal(InputStream in) {
        try {
            // The cast keeps the low 8 bits of the int from read(), so a received 200 is stored as
            // the signed byte -56.
            value = (byte) in.read();
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during receiving byte parameter", e);
        }
    }

    public int getByteLength() {
        return 1;
    }

    public void setCapacity(int len) {

    }

    public int getCapacity() {
        return 1;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        sb.append(" [byte#").append(this.getValue()).append("]");

        return sb.toString();
    }
}
