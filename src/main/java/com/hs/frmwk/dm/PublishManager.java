/*
 * Session-based operations for managing publishes, their subscriptions and their published
 * documents, using local File objects for content. createSession returns the session id that every
 * other method takes first, and every method reports failure by throwing DocumentPublishException.
 * The operations create and remove publishes and subscriptions, publish or republish a file with
 * option bits, an offset and a checksum, list publish names, subscription names and documents,
 * read a document's checksum, and fetch or acknowledge a subscribed document. The boolean
 * arguments of the remove methods choose whether dependent subscriptions, pending items or
 * published documents are ignored during removal.
 */
package com.hs.frmwk.dm;

import java.io.File;

public interface PublishManager {
	String createSession(String userAndPassword) throws DocumentPublishException;

	File getTempPublishFile(String sessionId, String publishKey) throws DocumentPublishException;
	
	DocumentInfo publishFile(
			String sessionId, 
			String publishKey, 
			File pubFile, 
			int options, 
			long chksum) throws DocumentPublishException;
	
	DocumentInfo republishFile(
			String sessionId, 
			String publishKey, 
			String documentId, 
			File pubFile, 
			int options, 
			long offset, 
			long chksum) throws DocumentPublishException;

	String[] getPublishNames(String sessionId) throws DocumentPublishException;
	
	String[] getSubscriptionNames(String sessionId, String publishKey) throws DocumentPublishException;
	
	void createPublish(String sessionId, String publishKey) throws DocumentPublishException;
	
	void removePublishedDocument(
			String sessionId, 
			String publishKey, 
			String documentId, 
			boolean ignoreSubscription) throws DocumentPublishException;
	
	void removePublish(
			String sessionId, 
			String publishKey, 
			boolean ignorePublishedDocuments) throws DocumentPublishException;
	
	void createSubscription(String sessionId, String publishKey, String subscriptionKey) throws DocumentPublishException;
	
	void removeSubscription(
			String sessionId, 
			String publishKey, 
			String subscriptionKey, 
			boolean ignorePending) throws DocumentPublishException;
	
	long getDocumentChecksum(String sessionId, String publishKey, String documentId) throws DocumentPublishException;
	
	DocumentInfo[] getPublishedDocuments(String sessionId, String publishKey) throws DocumentPublishException;
	
	void acknowledgeSubscription(String sessionId, String publishKey, String subscriptionKey, String documentId) throws DocumentPublishException;
	
	File getSubscriptionFile(String sessionId, String publishKey, String subscriptionKey, String documentId) throws DocumentPublishException;
}
