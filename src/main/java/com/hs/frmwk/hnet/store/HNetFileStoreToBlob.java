/*
 * Exposes a JDBC Blob as an HNetFileStore, reading through BlobInputStream and writing through
 * BlobOutputStream. Without a blob, length is 0 and both stream getters log a warning and return
 * null, so callers must check for null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

import org.apache.log4j.Logger;

public class HNetFileStoreToBlob implements HNetFileStore {

    static Logger logger = Logger.getLogger(HNetFileStoreToBlob.class);
    
    private Blob blob = null;
    
    public HNetFileStoreToBlob() {
    }
    
    public HNetFileStoreToBlob(Blob blob) {
        this.blob = blob;
    }
    
	public void setBlob(Blob blob) {
		this.blob = blob;
	}
	
	public Object getStorage() {
		return blob;
	}	
	
    /**
     * A failure to read the length is reported as 0, the same as having no blob.
     */
    public long length() {
        if (null == blob) {
            return 0L;
        }

        try {
            return blob.length();
        } catch (Exception e) {
            return 0L;
        }
    }

    public InputStream getInputStream() {
        InputStream is = null;

        // Each call builds a new stream that starts reading at the first byte of the blob.
        if (null != blob) {
            is = new BlobInputStream(blob);
        } else {
            logger.warn("Cannot open blob inputstream. Blob is null!");
        }

        return is;
    }

    public OutputStream getOutputStream() {
        OutputStream os = null;

        if (null != blob) {
            os = new BlobOutputStream(blob);
        } else {
            logger.warn("Cannot open blob outputstream. Blob is null!");
        }

        return os;
    }

}
