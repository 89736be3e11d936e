/*
 * Exposes a BLOB as an HNetFileStore, reading and writing through the blob's own binary streams.
 * Before a stream is handed out, a closed blob is opened, read-only for input and read-write for
 * output. A blob that is already open is used in whatever mode it has. The constructor and setBlob
 * cast the Object they get, and failures are logged with null returned.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.sql.BLOB;

import org.apache.log4j.Logger;

public class HNetFileStoreToOracleBlob implements HNetFileStore {

    static Logger logger = Logger.getLogger(HNetFileStoreToOracleBlob.class);
    
    private BLOB blob = null;
    
    public HNetFileStoreToOracleBlob() {
    }
    
    public HNetFileStoreToOracleBlob(Object blob) {
        this.blob = (BLOB) blob;
    }
    
	public void setBlob(Object blob) {
		this.blob = (BLOB) blob;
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
                if (!blob.isOpen()) {
                    logger.warn("The blob has been closed!");
                    // Opened read-only because this stream only reads.
                    blob.open(BLOB.MODE_READONLY);
                } else {
                    logger.debug("The blob has been opened!");
                }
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
                if (!blob.isOpen()) {
                    logger.warn("The blob has been closed!");
                    // Opened read-write so the stream returned below can write into the blob.
                    blob.open(BLOB.MODE_READWRITE);
                } else {
                    logger.debug("The blob has been opened!");
                }
                os = blob.getBinaryOutputStream();
            } catch (Exception e) {
                logger.fatal("Cannot open blob outputstream!", e);
            }
        } else {
            logger.warn("Cannot open blob outputstream. Blob is null!");
        }

        return os;
    }

}
