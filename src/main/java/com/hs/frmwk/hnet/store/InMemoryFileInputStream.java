/*
 * Reads an InMemoryFile as an InputStream, taking data and size from the file on every call, so
 * bytes added after the stream was created are visible; pos is this stream's own cursor and close
 * does nothing.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.InputStream;

public class InMemoryFileInputStream extends InputStream {
	private InMemoryFile imf = null;
	private long pos = 0;
	private long markedPos = 0;
	
	private byte[] oneBytes = new byte[1];
	
	public InMemoryFileInputStream(InMemoryFile imf) {
		this.imf = imf;
	}
	
	public int available() throws IOException {
		return (int)(this.imf.size - this.pos);
	}

	public void close() throws IOException {
	}
	
	public void mark(int readlimit) {
		// The readlimit is ignored and the mark never expires; reset without a prior mark goes
		// back to 0.
		this.markedPos = this.pos;
	}
	
	public boolean markSupported() {
		return true;
	}
	
	public int read() throws IOException {
		int readLen = read(this.oneBytes, 0, 1);
		if (-1 != readLen) {
			// Masking with 0xff maps bytes to 0 through 255, so only the end of the data yields
			// -1.
			return this.oneBytes[0] & 0xff;
		} else {
			return -1;
		}
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}	
	
	public int read(byte[] b, int off, int len) throws IOException {
		// Copies at most the bytes left between pos and size, and returns -1 whenever none can be
		// copied.
		int availableLen = Math.min(len, (int)(this.imf.size - this.pos));
		
		if (availableLen > 0) {
			System.arraycopy(this.imf.data, (int)this.pos, b, off, availableLen);
			
			this.pos += availableLen;
			
			return availableLen;
		} else {
			return -1;
		}
	}
	
	public void reset() throws IOException {
		this.pos = this.markedPos;
	}
	
	public long skip(long n) throws IOException {
		this.pos += n;
		return n;
	}
}
