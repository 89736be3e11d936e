/*
 * Client for the document publish service. Each call builds a new stub on a TCP connection to
 * host:port and works with the publication and subscription names set through the setters
 * beforehand. publish uploads a file, subscribe downloads one and then acknowledges it, and the
 * two URL methods build addresses for a document from the same settings.
 */
package com.hs.frmwk.dm.agent;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublishAgent;
import com.hs.frmwk.dm.stub.DocumentPublishStub;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetUrl;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hrmi.TcpConnectionSource;

public class DefaultDocumentPublishAgent implements DocumentPublishAgent {
	private String host = null;
	private int port = 0;
	private String publishName = null;
	private String subscriptionName = null;
	
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getHost() {
		return host;
	}
	
	public void setPort(int port) {
		this.port = port;
	}
	
	public int getPort() {
		return port;
	}
	
	public void setPublishName(String pubName) {
		this.publishName = pubName;
	}
	
	public String getPublishName() {
		return publishName;
	}
	
	public void setSubscriptionName(String subName) {
		subscriptionName = subName;
	}
	
	public String getSubscriptionName() {
		return subscriptionName;
	}
	
	public DocumentInfo publish(HNetFile hnf) {
		DocumentInfo docInfo = new DocumentInfo();
		DocumentPublishStub stub = new DocumentPublishStub();
		stub.setConnectionSource(new TcpConnectionSource(host, port));
		ReturnCode rc = new ReturnCode();
		rc.init(false);
		// The session key is empty and the checksum 0; a failed call returns null instead of the
		// DocumentInfo.
		stub.publish("", publishName, 0, hnf, rc, docInfo);
		if (rc.isSucceeded()) {
			return docInfo;
		}
		
		return null;
	}
	
	public ReturnCode subscribe(String documentId, HNetFile hnfDoc) {
		DocumentPublishStub stub = new DocumentPublishStub();
		stub.setConnectionSource(new TcpConnectionSource(host, port));
		ReturnCode rc = new ReturnCode();
		rc.init(false);
		LongHolder checksum = new LongHolder();
		// The document is acknowledged only after a successful download. rc is reinitialized and
		// reused, so after a good download the returned code is the acknowledgement's, otherwise
		// it is the download's.
		stub.subscribeDocument("", publishName, subscriptionName, documentId, 0, 0,
				rc, checksum, hnfDoc);
		if (rc.isSucceeded()) {
			rc.init(false);
			stub.acknowledgeSubscription("", publishName, subscriptionName, documentId, rc);
		}
		
		return rc;
	}
	
	public HNetUrl toFullHNetUrl(DocumentInfo docInfo) {
		HNetUrl hnu = new HNetUrl();
		StringBuffer sb = new StringBuffer(40).append("hrmi:jmds://").append(host)
				.append(':').append(port).append('/').append(publishName).append('/')
				.append(docInfo.getDocumentId());
		hnu.setValue(sb.toString());
		
		return hnu;
	}
	
	public HNetUrl toHNetUrl(DocumentInfo docInfo) {
		HNetUrl hnu = new HNetUrl();
		StringBuffer sb = new StringBuffer(20).append(publishName).append('/')
				.append(docInfo.getDocumentId());
		hnu.setValue(sb.toString());
		
		return hnu;
	}
}
