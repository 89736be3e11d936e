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
    private boolean cut = false;

    public BlobOutputStream(Blob blob) {
        this.blob = blob;
    }

    /**
     * Empties the blob when nothing was written, so that no older content is left.
     */
    public void close() throws IOException {
        cutOldContent();
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (len <= 0) {
            return;
        }
        cutOldContent();
        try {
            blob.setBytes(pos, b, off, len);
            pos += len;
        } catch (SQLException e) {
            throw new IOException("Cannot write binary stream: " + e.getMessage());
        }
    }

    /**
     * Cuts off an older content before the first byte is written (cutting it off after the
     * writes has no effect on some drivers, HSQLDB among them).
     */
    private void cutOldContent() throws IOException {
        if (cut) {
            return;
        }
        try {
            blob.truncate(0L);
            cut = true;
        } catch (SQLException e) {
            throw new IOException("Cannot cut blob column: " + e.getMessage());
        }
    }

}
