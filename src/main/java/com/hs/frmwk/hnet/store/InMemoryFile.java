/*
 * Holds bytes in memory as a backing array plus a separate logical size, so data.length is the
 * capacity and size counts the valid bytes at its start. The constructors fill it from an empty 4
 * KB buffer, a given array, a file, an HNetMarshal or a serialized object. The input and output
 * streams in this package read and write data and size directly, and the output stream grows the
 * array through allocateMore.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetMarshal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class InMemoryFile {
	protected byte[] data = null;
	/**
	 * Number of valid bytes at the start of data; length, toByteArray and writeTo go by this
	 * value, not by data.length.
	 */
	protected long size = 0;
	
	public InMemoryFile() {
		data = new byte[4096]; //initial size = 4KB
		size = 0;
	}
	
	public InMemoryFile(byte[] data) {
		// The caller's array is kept as the backing array and counted as fully used, so size
		// equals its length.
		this.data = data;
		this.size = this.data.length;
	}	

	public InMemoryFile(File dataFile) throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		
		try {
			fis = new FileInputStream(dataFile);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream(4096);

			byte[] bytes = new byte[4096];
			// Reads in 4096-byte chunks until read reports -1 at end of file, collecting them in
			// baos.
			int readLen = bis.read(bytes, 0, 4096);
			while (-1 != readLen) {
				baos.write(bytes, 0, readLen);
				
				readLen = bis.read(bytes, 0, 4096);
			}

			baos.flush();
			this.data = baos.toByteArray();
			this.size = this.data.length;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (Exception ce) {
				}
			}
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception ce) {
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception ce) {
				}
			}
		}
	}
	
	public InMemoryFile(HNetMarshal hnm) throws IOException {
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream(4096);
			hnm.marshal(baos);
			baos.flush();
			
			this.data = baos.toByteArray();
			this.size = this.data.length;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (Exception ce) {
				}
			}
		}
	}	

	public InMemoryFile(Serializable ser) throws IOException {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream(4096);
			oos = new ObjectOutputStream(baos);
			
			oos.writeObject(ser);
			// The flush pushes the object stream's buffered bytes into baos before toByteArray
			// takes its snapshot.
			oos.flush();
			
			this.data = baos.toByteArray();
			this.size = this.data.length;
		} catch (IOException ioe) {
			throw ioe;
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (Exception ce) {
				}
			}
			
			if (null != oos) {
				try {
					oos.reset();
					oos.close();
				} catch (Exception ce) {
				}
			}
		}
	}	
	
	public long length() {
		return this.size;
	}
	
	public byte[] getRawData() {
		// Returns the backing array itself, which can be longer than length() once it has grown.
		return this.data;
	}
	
	public byte[] toByteArray() {
		byte[] bytes = null;
		
		try {
			// Copies only the first size bytes; if the copy throws, the exception is swallowed and
			// null is returned.
			bytes = new byte[(int)this.size];
			System.arraycopy(this.data, 0, bytes, 0, (int)this.size);
		} catch (Exception e) {
		}
		
		return bytes;
	}
	
	public void writeTo(OutputStream out) throws IOException {
		out.write(data, 0, (int)size);
	}
	
	protected void allocateMore(int needSize) throws IOException {
		// The array grows by the largest of needSize, 4096 and the current size, so large buffers
		// roughly double; for example, size 5000 with needSize 100 adds 5000, giving a 10000-byte
		// array. Only the first size bytes are carried over.
		int allocMoreSize = Math.max(needSize, 4096);
		if (size > allocMoreSize) allocMoreSize = (int)size;
		
		byte[] temp = new byte[(int)size + allocMoreSize];
		
		System.arraycopy(this.data, 0, temp, 0, (int)size);
		
		this.data = null;
		this.data = temp;
	}

}
