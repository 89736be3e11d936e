/*
 * Holds a command id plus a one-byte command mark and marshals them as a fixed five-byte header:
 * four decimal digit characters from CommandIdFormatter, then the mark. unmarshal reverses this,
 * parsing the digits back to an int and keeping the received mark. A mark read from one message
 * therefore stays on the holder until it is set again.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class CommandIdHolder implements HNetMarshal {
    static Logger logger = Logger.getLogger(CommandIdHolder.class);

    private int value = 0;
    /**
     * Defaults to the synchronous mark; HNetConstants also defines asynchronous and multicast
     * marks for this byte.
     */
    private byte commandMark = HNetConstants.SYNC_COMMAND_MARK;

    public CommandIdHolder() {

    }

    public CommandIdHolder(int value) {
        this.value = value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[5];
        try {
            String commandDigits = CommandIdFormatter.format(value);
            // The formatted id is turned into bytes with the platform default charset and its
            // first four bytes are copied. Byte 4 carries the mark, so id 42 with the sync mark
            // gives '0','0','4','2',0x00.
            System.arraycopy(commandDigits.getBytes(), 0, bytes, 0, 4);
            bytes[4] = commandMark;
        } catch (Exception e) {
            logger.warn("Error in toByteArray: " + value);
        }
        return bytes;
    }

    /**
     *  Write command id string
     */

    public void marshal(OutputStream out) {
        try {
            out.write(toByteArray(), 0, 5);
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_SEND_PARAMS,
                    "Cannot send commandId parameter.");
        }

    }

    /*  Read  command id string
     */

    public void unmarshal(InputStream in) {
        try {
            byte[] bytes = new byte[5];
            int readLen = IOUtils.read(in, bytes, 0, 5);

            if (readLen != 5) {
                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                        "Cannot receive commandId parameter.");
            }

            // Bytes "0042" followed by 0x01 give value 42 and the asynchronous mark; text that is
            // not digits raises CANNOT_RECEIVE_PARAMS through the NumberFormatException branch.
            this.value = CommandIdFormatter.parse(new String(bytes, 0, 4));
            this.commandMark = bytes[4];
        } catch (IOException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "IOException during receiving commandId parameter", e);
        } catch (NumberFormatException e) {
            throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS,
                    "Cannot parse command id.", e);
        }
    }

    public void setCommandMark(byte commandMark) {
        this.commandMark = commandMark;
    }

    public byte getCommandMark() {
        return commandMark;
    }

    public int getByteLength() {
        return 5;
    }

    public void setCapacity(int len) {
    }

    public int getCapacity() {
        return 5;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(super.toString());

        sb.append(" [").append(this.getValue()).append(" ]");

        return sb.toString();
    }
}
