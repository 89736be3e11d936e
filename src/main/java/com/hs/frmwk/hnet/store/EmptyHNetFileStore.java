/*
 * A store with no backing storage. It reports length 0 and no storage object, gives an input
 * stream that is at its end from the start, and gives an output stream that collects bytes into a
 * fresh in-memory buffer which nothing here reads back.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class EmptyHNetFileStore implements HNetFileStore {

    static Logger logger = Logger.getLogger(EmptyHNetFileStore.class);
    
    public Object getStorage() {
    	return null;
    }	
    
    public long length() {
        return 0L;
    }

    public InputStream getInputStream() {
        InputStream is = null;

        try {
            byte[] bytes = new byte[0];
            is = new ByteArrayInputStream(bytes);
        } catch (Exception e) {
            // Hits never
        }

        return is;        
    }

    /**
     * Each call returns a new buffer, so whatever is written is lost once the caller drops the
     * stream.
     */
    public OutputStream getOutputStream() {
        OutputStream os = null;

        try {
            os = new ByteArrayOutputStream();
        } catch (Exception e) {
            // Hits never
        }

        return os;
    }

}
