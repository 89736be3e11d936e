/*
 * Describes one published document by its publish name, document id, length and checksum, and
 * writes and reads exactly these four values in that order through HNet holders. Server, port and
 * subscription name are transient and come only from parsing a document URI; they are never
 * marshalled. Marshalling errors are logged and never thrown to the caller.
 */
package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.util.StringUtils;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class DocumentInfo implements HNetMarshal {
	static Logger logger = Logger.getLogger(DocumentInfo.class);
	
	private String publishName = null;
	private String documentId = null;
	private long length = 0;
	private long checksum = 0;
	
	/**
	 * These defaults ("", 9040, "") stay in place whenever the URI cannot be parsed.
	 */
	private transient String server = "";
	private transient int port = 9040;
	private transient String subscriptionName = "";
	
	public DocumentInfo() {
	}
	
	public DocumentInfo(String docUri) {
		this();
		setDocumentUri(docUri);
	}
	
	public void setDocumentUri(String docUri) {
		String[] parts = StringUtils.split(docUri, "/");
		int partLen = null == parts ? 0 : parts.length;
		// Only the last four segments count: host:port, publish name, subscription name and
		// document id. A URI with four or fewer parts is ignored, e.g. parts
		// [..,"srv:9040","pub","sub","d1"] gives server "srv" and port 9040.
		if (partLen > 4) {
			try {
				String temp = parts[partLen - 4];
				int offset = temp.indexOf(':');
				// Without ':' the offset is -1 and substring throws; the exception is swallowed,
				// so only the assignments made before a failing step take effect.
				server = temp.substring(0, offset);
				port = Integer.parseInt(temp.substring(offset + 1));
				publishName = parts[partLen - 3];
				subscriptionName = parts[partLen - 2];
				documentId = parts[partLen - 1];
			}
			catch (Exception e) { }
		}
	}
	
	public String getServer() { return server; }
	public int getPort() { return port; }
	public String getSubscriptionName() { return subscriptionName; }
	
	public void setPublishName(String publishKey) { this.publishName = publishKey; }
	public String getPublishName() { return publishName; }
	public void setDocumentId(String documentId) { this.documentId = documentId; }
	public String getDocumentId() { return documentId; }
	public void setLength(long length) { this.length = length; }
	public long getLength() { return length; }
	public void setChecksum(long checksum) { this.checksum = checksum; }
	public long getChecksum() { return checksum; }

	public void marshal(OutputStream out) {
		// Null strings are written as empty strings, so the stream always carries two strings and
		// two longs.
		StringHolder shPublishName = new StringHolder(null == publishName ? "" : publishName);
		StringHolder shDocumentId = new StringHolder(null == documentId ? "" : documentId);
		LongHolder lhLength = new LongHolder(length);
		LongHolder lhChksum = new LongHolder(checksum);
		
		try {
			shPublishName.marshal(out);
			shDocumentId.marshal(out);
			lhLength.marshal(out);
			lhChksum.marshal(out);
		}
		catch (Exception e) {
			logger.error("Cannot marshal DocumentInfo!", e);
		}
	}

	public void unmarshal(InputStream in) {
		StringHolder shPublishName = new StringHolder();
		StringHolder shDocumentId = new StringHolder();
		LongHolder lhLength = new LongHolder();
		LongHolder lhChksum = new LongHolder();
		
		try {
			shPublishName.unmarshal(in);
			shDocumentId.unmarshal(in);
			lhLength.unmarshal(in);
			lhChksum.unmarshal(in);
			
			// Fields are assigned only after all four reads succeed, so a failed read leaves the
			// object unchanged.
			publishName = shPublishName.getValue();
			documentId = shDocumentId.getValue();
			length = lhLength.getValue();
			checksum = lhChksum.getValue();
		}
		catch (Exception e) {
			logger.error("Cannot unmarshal DocumentInfo!", e);
		}
	}

	public void setCapacity(int capacity) { }

	public int getCapacity() {
		// -1 is returned whatever setCapacity was given.
		return -1;
	}

	public int getByteLength() {
		// 24 = 4 + 4 + 8 + 8. String.length() counts chars, and a null string adds 0, matching the
		// empty string that marshal writes for it.
		int len = 24; // two 4-byte string lengths and two longs
		len += null == publishName ? 0 : publishName.length();
		len += null == documentId ? 0 : documentId.length();
		
		return len;
	}
}
