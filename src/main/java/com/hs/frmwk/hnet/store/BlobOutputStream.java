package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Writes into a java.sql.Blob from its first byte on (Blob positions are 1-based).
 */
public class BlobOutputStream extends OutputStream {

    private Blob blob = null;
    private long pos = 1L;

    public BlobOutputStream(Blob blob) {
        this.blob = blob;
    }

    /**
     * Cuts off what an older, longer content left after the written bytes.
     */
    public void close() throws IOException {
        try {
            if (blob.length() > pos - 1) {
                blob.truncate(pos - 1);
            }
        } catch (SQLException e) {
            throw new IOException("Cannot close blob column: " + e.getMessage());
        }
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        try {
            blob.setBytes(pos, b, off, len);
            pos += len;
        } catch (SQLException e) {
            throw new IOException("Cannot write binary stream: " + e.getMessage());
        }
    }

}
