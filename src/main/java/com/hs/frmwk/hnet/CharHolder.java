/*
 * Wraps one char and sends it as two bytes through DataOutput.writeChar, reading it back with
 * DataInput.readChar, so the streams passed in must also implement those interfaces.
 */
package com.hs.frmwk.hnet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CharHolder implements HNetMarshal {
    private char value = 0;

    public CharHolder() {

    }

    public CharHolder(char value) {
        this.value = value;
    }

    public void setValue(char value) {
        this.value = value;
    }

    public char getValue() {
        return value;
    }

    /**
     * Write two bytes
     */

    public void marshal(OutputStream out) {
        // The cast requires a stream that implements DataOutput, as DataOutputStream does; any
        // other stream fails with ClassCastException, which is not turned into an HNetException.
        try {
            ((DataOutput) out).writeChar(value);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "IOException during sending char parameter", e);
        }
    }

    /**
     * Read two bytes
     */

    public void unmarshal(InputStream in) {
        try {
            // readChar consumes two bytes, high byte first as DataInput defines, and throws
            // EOFException, caught here as IOException, if the stream ends early.
            value = ((DataInput) in).readChar();
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during receiving char parameter", e);
        }
    }

    public int getByteLength() {
        return 2;
    }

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
