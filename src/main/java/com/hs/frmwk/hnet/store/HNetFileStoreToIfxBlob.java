/*
 * Exposes an IfxBblob as an HNetFileStore. Reads come from the blob's own binary stream, and
 * writes go through IfxBlobOutputStream, which buffers the bytes and writes them into the blob.
 * The constructor and setBlob take an Object and cast it, so any other type throws
 * ClassCastException at that call. Without a blob, or when opening fails, the stream getters log
 * and return null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;
import com.informix.jdbc.IfxBblob;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFileStoreToIfxBlob implements HNetFileStore {

    static Logger logger = Logger.getLogger(HNetFileStoreToIfxBlob.class);
    
    private IfxBblob blob = null;
    
    public HNetFileStoreToIfxBlob() {
    }
    
    public HNetFileStoreToIfxBlob(Object blob) {
        this.blob = (IfxBblob) blob;
    }
    
	public void setBlob(Object blob) {
		this.blob = (IfxBblob) blob;
	}
	
	public Object getStorage() {
		return blob;
	}	
	
    public long length() {
        if (null == blob) {
            return 0L;
        }

        try {
            // A failure to read the length is reported as 0.
            return blob.length();
        } catch (Exception e) {
            return 0L;
        }
    }

    public InputStream getInputStream() {
        InputStream is = null;

        if (null != blob) {
            try {
                is = blob.getBinaryStream();
            } catch (Exception e) {
                logger.fatal("Cannot open blob inputstream!", e);
            }
        } else {
            logger.warn("Cannot open blob inputstream. Blob is null!");
        }

        return is;
    }

    public OutputStream getOutputStream() {
        OutputStream os = null;

        if (null != blob) {
            try {
                // Each new stream writes from position 1, so it overwrites the blob from its first
                // byte.
                os = new IfxBlobOutputStream(blob);
            } catch (Exception e) {
                logger.fatal("Cannot open blob outputstream!", e);
            }
        } else {
            logger.warn("Cannot open blob outputstream. Blob is null!");
        }

        return os;
    }

}
