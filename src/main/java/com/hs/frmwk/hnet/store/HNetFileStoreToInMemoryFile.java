/*
 * Gives an InMemoryFile the same contract as the disk file store. length is the content length
 * minus skipCount, the input stream skips skipCount bytes before it is returned, and the output
 * stream is opened with appendMode. A failure to open is logged and yields null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFileStoreToInMemoryFile implements HNetFileStore {

    static Logger logger = Logger.getLogger(HNetFileStoreToInMemoryFile.class);
    
    private InMemoryFile file = null;
    /**
     * Applied separately to each input stream and subtracted in length; writing does not use this
     * value.
     */
    private long skipCount = 0L;
    private boolean appendMode = false;
    
    public HNetFileStoreToInMemoryFile() {
    }
    
    public HNetFileStoreToInMemoryFile(InMemoryFile file) {
        this.file = file;
    }
    
    public HNetFileStoreToInMemoryFile(InMemoryFile file, long skipCount) {
        this.file = file;
        this.skipCount = skipCount;
    }
    
	public void setInMemoryFile(InMemoryFile file) {
		this.file = file;
	}	

	public InMemoryFile getInMemoryFile() {
		return this.file;
	}
	
	public Object getStorage() {
		return getInMemoryFile();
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

        // There is no existence check here, only subtraction: 500 bytes of content with skipCount
        // 100 gives 400.
        return file.length() - skipCount;
    }

    public InputStream getInputStream() {
        InputStream is = null;

        if (null != file) {
            try {
                is = new InMemoryFileInputStream(file);
                // Skipping here means the caller's first read returns the byte at offset
                // skipCount.
                if (skipCount > 0L) {
                    is.skip(skipCount);
                }
            } catch (Exception e) {
                logger.fatal("Cannot open in-memory file inputstream!", e);
            }
        } else {
            logger.warn("Cannot open in-memory file inputstream. File is null!");
        }

        return is;
    }

    public OutputStream getOutputStream() {
        OutputStream os = null;

        if (null != file) {
            try {
                // appendMode is passed on unchanged, and InMemoryFileOutputStream decides what it
                // does.
                os = new InMemoryFileOutputStream(file, appendMode);
            } catch (Exception e) {
                logger.fatal("Cannot open in-memory file outputstream!", e);
            }
        } else {
            logger.warn("Cannot open in-memory file outputstream. File is null!");
        }

        return os;
    }

}
