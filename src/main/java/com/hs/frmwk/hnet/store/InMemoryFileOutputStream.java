/*
 * Writes into an InMemoryFile through its fields and advances this stream's pos and the file's
 * size together. By default the file is truncated to size 0 and its array is kept. In append mode
 * the array is first grown by at least 4096 bytes and writing starts at the current size.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;

public class InMemoryFileOutputStream extends OutputStream {
	private InMemoryFile imf = null;
	private long pos = 0;
	
	private byte[] oneBytes = new byte[1];
	
	public InMemoryFileOutputStream(InMemoryFile imf) throws IOException {
		this(imf, false);
	}
	
	public InMemoryFileOutputStream(InMemoryFile imf, boolean appendMode) throws IOException {
		this.imf = imf;
		
		if (appendMode) {
			this.imf.allocateMore(4096);
			this.pos = this.imf.size;
		} else {
			this.imf.size = 0;
		}
	}
	
	public void close() throws IOException {
	}

	public void flush() throws IOException {
	}
	
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException {
		//check for allocation
		int availableLen = (int)(this.imf.size - this.pos);
		// When len exceeds size minus pos, the array is grown by the shortfall through
		// allocateMore before the copy.
		if (len > availableLen) {
			this.imf.allocateMore(len - availableLen);
		}
		
		System.arraycopy(b, off, this.imf.data, (int)this.pos, len);
		
		this.pos += len;
		this.imf.size += len;
	}
	
	public void write(int b) throws IOException {
		this.oneBytes[0] = (byte)b;
		write(this.oneBytes, 0, 1);
	}	
}
