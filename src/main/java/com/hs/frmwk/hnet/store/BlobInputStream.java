/*
 * Adapts a JDBC Blob to an InputStream by reading ranges with Blob.getBytes from a 1-based
 * position that read, skip, mark and reset all share. The blob length is read once at
 * construction; if that call fails, length stays 0 and the first read returns -1.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {

    private Blob blob = null;
    private long length = 0L;
    /**
     * 1-based, as Blob.getBytes expects; a position greater than length means end of stream.
     */
    private long pos = 1L;
    private long markedPos = 1L;
    
    public BlobInputStream(Blob blob) {
        this.blob = blob;

        try {
            this.length = this.blob.length();
        } catch (Exception e) {
        }
    }

    public int available() throws IOException {
    	return 0;
    }

    public void close() throws IOException {
    }

    /**
     * readlimit is ignored; reset returns to the position saved here, or to the start if mark was
     * never called.
     */
    public void mark(int readlimit) {
        this.markedPos = pos;
    }

    public boolean markSupported() {
        return true;
    }

    public int read() throws IOException {
        int b = -1;
        byte[] bytes = new byte[1];
        int readLen = read(bytes, 0, 1);
        if (readLen > 0) {
            b = bytes[0] & 0xFF;
        }
        return b;
    }

    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Asks the blob for len bytes at pos and returns the count it actually got, which can be
     * smaller near the end. An SQLException is rethrown as an IOException carrying only its
     * message.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int readLen = -1;
        if (pos > length) return readLen;
        
        try {
            byte[] bytes = blob.getBytes(pos, len);
            if (null != bytes) {
                readLen = bytes.length;
                if (readLen > 0) {
                    System.arraycopy(bytes, 0, b, off, readLen);
                    pos += readLen;
                }
            }
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        
        return readLen;
    }

    public void reset() throws IOException {
        this.pos = this.markedPos;
    }

    /**
     * Clamps to one past the end. With length 10 and pos 8, skip(5) first moves pos to 13, then n
     * becomes 3 and pos becomes 11.
     */
    public long skip(long n) throws IOException {
        pos += n;
        if (pos > length + 1) {
            n -= pos - length - 1;
            pos = length + 1;
        }
        return n;
    }

}
