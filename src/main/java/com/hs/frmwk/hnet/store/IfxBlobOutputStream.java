/*
 * Buffers bytes in memory and writes them into an IfxBblob with setBytes at a 1-based position
 * that advances after each write-out. The array write sends the buffer out once it passes 25 times
 * BUFFER_LEN. flush sends whatever is buffered, and close sends the rest and then closes the blob,
 * so close must be called for the last bytes to reach the blob.
 */
package com.hs.frmwk.hnet.store;

import com.informix.jdbc.IfxBblob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class IfxBlobOutputStream extends OutputStream {

    /**
     * The buffer's initial capacity; the array write sends the buffer out once it holds more than
     * 25 times this value, 102400 bytes.
     */
    public static final int BUFFER_LEN = 4096;
    
    private IfxBblob blob = null;
    /**
     * Starts at 1, so writing begins at the blob's first byte and overwrites existing content
     * rather than appending.
     */
    private long pos = 1L;
    private long length = 0L;
    private ByteArrayOutputStream bufferStream = null;
    
    public IfxBlobOutputStream(IfxBblob blob) {
        this.blob = blob;
        this.bufferStream = new ByteArrayOutputStream(BUFFER_LEN);
        
        try {
            this.length = this.blob.length();
        } catch (Exception e) {
        }
    }

    public void close() throws IOException {
        try {
            if (bufferStream.size() > 0)
                this.flush();
            
            blob.close();
        } catch (SQLException e) {
            throw new IOException("Cannot close blob column: " + e.getMessage());
        }
    }

    public void flush() throws IOException {
        // This local count of buffered bytes hides the length field.
        int length = bufferStream.size();
        if (length > 0) {
            try {
                byte[] bytes = bufferStream.toByteArray();            
                blob.setBytes(pos, bytes);
                // Advancing by the bytes just written lets the next flush continue after them; a
                // first flush of 102401 bytes at position 1 moves pos to 102402.
                pos += length;
                try { bufferStream.close(); bufferStream = null; } catch (Exception ce) {}
                // A fresh empty buffer replaces the old one so the same bytes are not written
                // twice.
                bufferStream = new ByteArrayOutputStream(BUFFER_LEN);
            } catch (SQLException e) {
                throw new IOException("Cannot write binary stream: " + e.getMessage());
            }
        }
    }

    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        bufferStream.write(b, off, len);
        // The size check runs only on array writes.
        if (bufferStream.size() > (BUFFER_LEN * 25)) {
            this.flush();
        }
    }

    public void write(int b) throws IOException {
        // Single-byte writes are only buffered; they reach the blob on the next flush, on close,
        // or with an array write that crosses the threshold.
        bufferStream.write(b);
    }

}
