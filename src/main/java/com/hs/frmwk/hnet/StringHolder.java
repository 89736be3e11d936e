/*
 * Holds a string parameter and converts it to and from a byte stream in one of two wire forms
 * chosen by length. A negative length means a 4-byte length prefix followed by the string's bytes.
 * A length of zero or more means a fixed-size field: on write the value is cut or padded with zero
 * bytes, and on read it ends at the first zero byte. marshal, unmarshal and getByteLength all
 * branch on the same length test, so both sides must set length the same way. All byte conversion
 * uses the platform default charset.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class StringHolder implements HNetMarshal {

	static Logger logger = Logger.getLogger(StringHolder.class);
	
	/**
	 * Caps the scratch buffer used while reading a prefixed string, so it stays at most 8192 bytes
	 * whatever length the prefix declares.
	 */
	private static final int READ_CHUNK_SIZE = 8192;
	
	private String value = null;
	/**
	 * -1 selects the length-prefixed form; a value of zero or more is the fixed field size in
	 * bytes.
	 */
	private int length = -1;

	
	public StringHolder() {
	}
	
	public StringHolder(String value) {
		this.value = value;
	}
	
	public StringHolder(int length) {
		this.length = length;
	}
	
	public StringHolder(String value, int length) {
		this.value = value;
		this.length = length;
	}

    /**
     * The field size comes from the buffer's capacity, not the length of its content: a buffer
     * with capacity 16 holding "ab" gives a 16-byte field with value "ab".
     */
    public StringHolder(StringBuffer valueBuffer) {
        this.length = valueBuffer.capacity();
        this.value = valueBuffer.toString();
    }

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getValue() {
		return this.value;
	}
    
	/**
	 * Decodes with the platform default charset, the same one getValueBytes and marshal use to
	 * encode.
	 */
	public void setValue(byte[] bytes) {
		this.value = new String(bytes);
	}
	
	public byte[] getValueBytes() {
	    return (null == value ? null : value.getBytes());
	}
	
    /**
     * Two holders are equal only when the other has the same length and a non-null value equal to
     * this one.
     */
    public boolean equals(Object o) {
        boolean same = false;
        if (o instanceof StringHolder) {
            StringHolder other = (StringHolder) o;
            if (other.length == this.length && null != other.value)
                same = other.value.equals(this.value);
        }
        return same;
    }
	
	public void setLength(int length) {
		this.length = length;
	}	
	
	public int getLength() {
		return this.length;
	}
    
	public void marshal(OutputStream out) {
	    try {
	        if (this.length < 0) {
	            if (null != value) {
	                byte[] valueBytes = this.value.getBytes();
	                int valueByteLen = valueBytes.length;
	                // The prefix counts encoded bytes, not characters, and is always 4 bytes long.
	                byte[] lenBytes = NumberUtils.toBase256Number(valueByteLen, 4);
	                out.write(lenBytes, 0, 4);
	                out.write(valueBytes, 0, valueByteLen);
	            } else {
                    // A null value is sent as a zero prefix with no body, so the receiver reads
                    // back an empty string, not null.
                    byte[] lenBytes = NumberUtils.toBase256Number(0, 4);
                    out.write(lenBytes, 0, 4);
	            }
	        } else {
                // The new array starts zeroed. With length 8 and value "abc", the output is those
                // three bytes followed by five zero bytes; a value longer than length is cut to
                // its first length bytes.
                byte[] bytes = new byte[length];
	            byte[] srcBytes = (null != value ? value.getBytes() : new byte[0]);
                System.arraycopy(srcBytes, 0, bytes, 0, Math.min(srcBytes.length, length));
	            out.write(bytes, 0, length);
	        }
	    } catch (IOException e) {
	        throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending string parameter", e);
	    }
	}
	
	public void unmarshal(InputStream in) {
	    try {
	        int readLen;
	        if (this.length >= 0) {
	            byte[] bytes = new byte[this.length];
	            readLen = IOUtils.read(in, bytes, 0, this.length);
	            // A short read means the stream ended before the field was complete, and it is
	            // reported as CANNOT_RECEIVE_PARAMS.
	            if (readLen != this.length)
	                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
	                
	            int i;
	            // Stops at the first zero byte so the padding added by marshal is dropped; a field
	            // with no zero byte becomes the value in full.
	            for (i = 0; i != readLen; ++i) {
	                if (0 == bytes[i])
	                    break;
	            }
	            this.value = new String(bytes, 0, i);
	        } else {
	            byte[] lenBytes = new byte[4];
	            readLen = IOUtils.read(in, lenBytes, 0, 4);
	            if (readLen != 4)
	                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
	            int strLen = NumberUtils.toDecimalNumber(lenBytes);
	            // A prefix that decodes to a negative count is rejected before any buffer is sized
	            // from it.
	            if (strLen < 0)
	                throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
	            // For a zero prefix the chunk is empty, the loop below is skipped and the value
	            // becomes "".
	            byte[] chunk = new byte[Math.min(strLen, READ_CHUNK_SIZE)];
	            ByteArrayOutputStream strBuf = new ByteArrayOutputStream(chunk.length);
	            int remaining = strLen;
	            // Reads in chunks no larger than READ_CHUNK_SIZE; a 20000-byte string is read as
	            // 8192, 8192 and then 3616 bytes.
	            while (remaining > 0) {
	                int toRead = Math.min(remaining, chunk.length);
	                readLen = IOUtils.read(in, chunk, 0, toRead);
	                if (readLen != toRead)
	                    throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive string parameter.");
	                strBuf.write(chunk, 0, toRead);
	                remaining -= toRead;
	            }
	            this.value = new String(strBuf.toByteArray(), 0, strLen);
	        }
	    } catch (IOException e) {
	        throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving string parameter", e);
	    }
	}
    
    /**
     * Returns the number of bytes marshal writes: 4 plus the encoded length in prefixed form (just
     * 4 when the value is null), or exactly length in fixed form.
     */
    public int getByteLength() {
        int len = 0;
        if (this.length < 0) {
            len += 4; // 4-byte length prefix
            if (null != value)
                len += value.getBytes().length;
        } else
            len = this.length;
        return len;
    }
	
	/**
	 * Capacity is another name for length, so it also selects the wire form.
	 */
	public void setCapacity(int capacity) {
		this.setLength(capacity);
	}
	
	public int getCapacity() {
		return this.getLength();
	}
    
	/**
	 * The fixedlength part is appended only in fixed form.
	 */
	public String toString() {
		StringBuffer sb = (new StringBuffer(super.toString()))
			.append(" [")
			.append(this.getValue())
			.append((this.length >= 0 ? ",fixedlength=" + this.length : ""))
			.append("]");
		return sb.toString();
	}
	
}
