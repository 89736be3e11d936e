/*
 * Implements an HNet channel backed by a temporary file in a fast file system. Each constructor
 * creates that file, and getInputStream and getOutputStream then open fresh buffered data streams
 * over it, so bytes written through one can later be read back through the other. The channel also
 * carries a target id and a link to the next hop. If creation fails, the error is only logged and
 * tempFile stays null, so both stream getters then log a warning and return null.
 */
package com.hs.frmwk.hnet.transport.fastfs;

import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.fastfs.FastFileSystem;
import com.hs.frmwk.hnet.HNetConstants;
import com.hs.frmwk.hnet.transport.HNetChannel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class HNetFastFileChannel implements HNetChannel {
    static Logger logger = Logger.getLogger(HNetFastFileChannel.class);

    /**
     * Default temp-file name parts used by the first two constructors; the third takes its own
     * prefix and suffix.
     */
    private static final String TEMP_PREFIX = "_hmc";
    private static final String TEMP_SUFFIX = ".tmp";

    /**
     * the target id that the channel goes to
     */
    private int targetId = 0;
    /**
     * the actual file to do the io stuff
     */
    private FastFile tempFile = null;
    /**
     * the pointer to the next hop on the HNet
     */
    private HNetChannel next = null;
    private FastFileSystem ffs;

    public HNetFastFileChannel() {
        try {
            // Places the temp file under the process's current working directory.
            ffs = new FastFileSystem(new File("."));
            tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
        } catch (Exception e) {
            logger.error("Cannot create temporary file!");
        }
    }

    public HNetFastFileChannel(File temp) {
        // Creates the directory and any missing parents when it is not already a directory; the
        // mkdirs result is ignored, so a failure surfaces only when the file system or file
        // creation throws below.
        if (!temp.isDirectory()) {
            temp.mkdirs();
        }
        try {
            ffs = new FastFileSystem(temp);
            tempFile = ffs.createTempFile(TEMP_PREFIX, TEMP_SUFFIX);
        } catch (Exception e) {
            logger.error("Cannot create temporary file under "
                         + temp);
        }
    }

    public HNetFastFileChannel(File tempDir, String prefix, String suffix) {
        try {
            ffs = new FastFileSystem(tempDir);
            tempFile = ffs.createTempFile(prefix, suffix);
        } catch (Exception e) {
            logger.error("Cannot create temporary file under "
                         + tempDir);
        }
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public int getTargetId() {
        return targetId;
    }

    public void setNext(HNetChannel next) {
        this.next = next;
    }

    public HNetChannel getNext() {
        return next;
    }


    /**
     * Returns the FastFile itself, which is null when construction failed.
     */
    public Object getChannelSource() {
        return tempFile;
    }

    public InputStream getInputStream() {
        InputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile.getFile()),
                                                             HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open input stream from socket!");
        }
        return in;
    }

    public OutputStream getOutputStream() {
        OutputStream out = null;
        try {
            // FileOutputStream truncates the file on open, so each call discards what an earlier
            // stream wrote.
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile.getFile()),
                                                                HNetConstants.BUFFER_LEN));
        } catch (Exception e) {
            logger.warn("Cannot open output stream from socket!");
        }
        return out;
    }

    /**
     * No-op; this channel keeps no dirty state.
     */
    public void setDirty(boolean dirty) {}
}
