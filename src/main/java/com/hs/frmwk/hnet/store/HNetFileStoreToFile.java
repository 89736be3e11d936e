/*
 * Exposes a file as an HNetFileStore whose readable content starts skipCount bytes into the file.
 * length reports the file size minus skipCount, getInputStream opens the file and skips those
 * bytes, and getOutputStream truncates or appends according to appendMode. A failure to open is
 * logged and yields null rather than an exception.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFileStoreToFile implements HNetFileStore {

    static Logger logger = Logger.getLogger(HNetFileStoreToFile.class);
    
    private File file = null;
    /**
     * Bytes at the start of the file that are hidden from readers and from length; writing does
     * not use this value.
     */
    private long skipCount = 0L;
    /**
     * false truncates the file when the output stream opens; true writes after the existing
     * content.
     */
    private boolean appendMode = false;
    
    public HNetFileStoreToFile() {
    }
    
    public HNetFileStoreToFile(File file) {
        this.file = file;
    }
    
    public HNetFileStoreToFile(File file, long skipCount) {
        this.file = file;
        this.skipCount = skipCount;
    }
    
	public void setFile(File file) {
		this.file = file;
	}	

	public File getFile() {
		return this.file;
	}
	
	public Object getStorage() {
		return getFile();
	}
	
	public void setSkipCount(long skipCount) {
		this.skipCount = skipCount;
	}
	
	public long getSkipCount() {
		return this.skipCount;
	}
	
	public void setAppendMode(boolean appendMode) {
		this.appendMode = appendMode;
	}	

	public boolean getAppendMode() {
		return this.appendMode;
	}
	
    public long length() {
        if (null == file) {
            return 0L;
        }

        if (file.exists() && !file.isDirectory()) {
	        // A 1000-byte file with skipCount 100 reports 900. A missing file or a directory
	        // reports 0.
	        return file.length() - skipCount;
        } else {
        	return 0L;
        }
    }

    public InputStream getInputStream() {
        FileInputStream is = null;

        if (null != file) {
            try {
                is = new FileInputStream(file);
                if (skipCount > 0L) {
                    // Skipping here means the caller's first read returns the byte at offset
                    // skipCount.
                    is.skip(skipCount);
                }
            } catch (Exception e) {
                logger.fatal("Cannot open file inputstream!", e);
            }
        } else {
            logger.warn("Cannot open file inputstream. File is null!");
        }

        return is;
    }

    public OutputStream getOutputStream() {
        FileOutputStream os = null;

        if (null != file) {
            try {
                // The file is opened by its canonical path. An error resolving that path or
                // opening the file, such as a missing parent directory, is logged and null is
                // returned.
                os = new FileOutputStream(file.getCanonicalPath(), appendMode);
            } catch (Exception e) {
                logger.fatal("Cannot open file outputstream!", e);
            }
        } else {
            logger.warn("Cannot open file outputstream. File is null!");
        }

        return os;
    }

}
