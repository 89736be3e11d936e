/*
 * Converts command ids to and from the four-digit decimal text used on the wire.
 */
package com.hs.frmwk.hnet;

public class CommandIdFormatter {
    private CommandIdFormatter() {
    }

    /**
     * Pads with leading zeros to four characters, so 7 gives "0007" and 123 gives "0123"; ids of
     * 10000 or more throw NumberFormatException.
     */
    public static String format(int commandId) throws NumberFormatException {
        StringBuffer sb = new StringBuffer(4);
        if (commandId < 10) {
            sb.append("000").append(commandId);
        } else if (commandId < 100) {
            sb.append("00").append(commandId);
        } else if (commandId < 1000) {
            sb.append("0").append(commandId);
        } else if (commandId < 10000) {
            sb.append(commandId);
        } else {
            throw new NumberFormatException("Invalid command id(" + commandId + ")");
        }

        return sb.toString();
    }

    public static int parse(String commandId) throws NumberFormatException {
        // Leading zeros are accepted, so "0007" parses to 7.
        return Integer.parseInt(commandId);
    }
}
