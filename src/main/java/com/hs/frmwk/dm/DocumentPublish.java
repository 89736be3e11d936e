/*
 * Wire-style operations that return results through holder arguments (ReturnCode, StringHolder,
 * LongHolder, HNetMarshalArrayList, DocumentInfo) instead of return values. openSession produces
 * the session id that every other operation takes as its first argument.
 */
package com.hs.frmwk.dm;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;

public interface DocumentPublish {
	/**
	 * These are distinct bits that can be combined, e.g. OPTION_INCREMENTAL | OPTION_USE_CHKSUM is
	 * 0x05.
	 */
	public final static int OPTION_INCREMENTAL = 0x01;
	public final static int OPTION_AUTO_ACK = 0x02;
	public final static int OPTION_USE_CHKSUM = 0x04;
	
	void openSession(String userPasword, ReturnCode retCode, StringHolder sessionId);
	
	void publish(
			String sessionId, 
			String publishKey, 
			long checksum, 
			HNetFile file, 
			ReturnCode retCode, 
			DocumentInfo docInfo);

	void republish(
			String sessionId, 
			String publishKey, 
			String documentId, 
			int options, 
			long offset, 
			long checksum, 
			HNetFile file, 
			ReturnCode retCode, 
			DocumentInfo docInfo);

	void getPublishNames(String sessionId, ReturnCode retCode, HNetMarshalArrayList publishNames);

	void getSubscriptionNames(String sessionId, String publishKey, ReturnCode retCode, HNetMarshalArrayList subscriptionNames);
	
	void getPublishedDocumentInfos(String sessionId, String publishKey, ReturnCode retCode, HNetMarshalArrayList publishedDocuments);

	void subscribeDocument(String sessionId, String publishKey, String subscriptionKey, String documentId, int options, long offset, ReturnCode retCode, LongHolder checksum, HNetFile file);
	
	void acknowledgeSubscription(String sessionId, String publishKey, String subscriptionKey, String documentId, ReturnCode retCode);
}
