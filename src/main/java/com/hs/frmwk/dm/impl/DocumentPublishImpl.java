/*
 * Server side of the document publish calls: each method looks up the PublishManager bound in JNDI
 * as "publish-manager", delegates to it, and passes results back through the holder and list
 * arguments rather than return values. Failures are reported by logging and setting
 * FAILURE_FAILURE on the ReturnCode argument; no method here sets a success value, so on success
 * rc keeps what the caller put in it. Uploads are first received into a temporary file and handed
 * to the manager, which moves or copies them into its repository, and downloads attach the stored
 * file as the HNetFile's store.
 */
package com.hs.frmwk.dm.impl;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublish;
import com.hs.frmwk.dm.DocumentPublishException;
import com.hs.frmwk.dm.PublishManager;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.LongHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hrmi.ProxyBase;

import java.io.File;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

public class DocumentPublishImpl extends ProxyBase implements DocumentPublish {
	static Logger logger = Logger.getLogger(DocumentPublishImpl.class);

	public void openSession(String connectionInfo,
			ReturnCode rc,
			StringHolder sessionKey) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			// The session key is whatever the manager returns for connectionInfo; both catch
			// blocks log and set the same failure code.
			String sk = pm.createSession(connectionInfo);
			sessionKey.setValue(sk);
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot open session!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot open session!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void publish(String sessionKey,
			String publishName,
			long checksum,
			HNetFile document,
			ReturnCode rc,
			DocumentInfo documentInfo) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			// The temporary file is made in the JVM's default temporary directory, not the
			// manager's work directory, and receive() fills it through the file store set just
			// before.
			File file = File.createTempFile("_temp", ".tmp");
			document.setFileStore(new HNetFileStoreToFile(file));
			document.receive();
			// FIXIT checksum
			DocumentInfo docInfo = pm.publishFile(sessionKey, publishName, file, 0, 0);
			if (null == docInfo.getDocumentId()) {
				// unknown publication, or the content could not be stored
				rc.setValue(ReturnCode.FAILURE_FAILURE);
			}
			// documentInfo is filled even when the id is null, so callers must go by rc rather
			// than by the returned fields.
			documentInfo.setPublishName(docInfo.getPublishName());
			documentInfo.setDocumentId(docInfo.getDocumentId());
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot publish document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot publish document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void republish(String sessionKey,
			String publishName,
			String documentId,
			int options,
			long offset,
			long checksum,
			HNetFile document,
			ReturnCode rc,
			DocumentInfo updatedDocumentInfo) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			File file = File.createTempFile("_temp", ".tmp");
			document.setFileStore(new HNetFileStoreToFile(file));
			document.receive();
			DocumentInfo docInfo = pm.republishFile(sessionKey, publishName, documentId, file, options, offset, checksum);
			// For a full republish the manager has already moved the temporary file away and this
			// delete finds nothing; for an incremental one its bytes were copied into the stored
			// file and the temporary copy is removed here.
			file.delete();
			if (null == docInfo.getDocumentId()) {
				// unknown publication or document, or the content could not be stored
				rc.setValue(ReturnCode.FAILURE_FAILURE);
			}
			updatedDocumentInfo.setPublishName(docInfo.getPublishName());
			updatedDocumentInfo.setDocumentId(docInfo.getDocumentId());
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot republish document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot republish document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void getPublishNames(String sessionKey,
			ReturnCode rc,
			HNetMarshalArrayList publishNames) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			String[] pubNames = pm.getPublishNames(sessionKey);
			// A null array from the manager counts as no names; each name is wrapped in a
			// StringHolder for the HNetMarshalArrayList.
			int pubCount = null == pubNames ? 0 : pubNames.length;
			for (int i = 0; i < pubCount; i++) {
				publishNames.add(new StringHolder(pubNames[i]));
			}
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot query publication names!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot query publication names!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void getSubscriptionNames(String sessionKey, String publishName,
			ReturnCode rc,
			HNetMarshalArrayList subscriptionNames) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			String[] subNames = pm.getSubscriptionNames(sessionKey, publishName);
			// An unknown publication gives null from the manager, so the list stays empty and rc
			// is left untouched.
			int subCount = null == subNames ? 0 : subNames.length;
			for (int i = 0; i < subCount; i++) {
				subscriptionNames.add(new StringHolder(subNames[i]));
			}
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot query subscription names!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot query subscription names!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void getPublishedDocumentInfos(String sessionKey,
			String publishName,
			ReturnCode rc,
			HNetMarshalArrayList documentInfos) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			DocumentInfo[] docInfos = pm.getPublishedDocuments(sessionKey, publishName);
			int docCount = null == docInfos ? 0 : docInfos.length;
			for (int i = 0; i < docCount; i++) {
				// Entries are added as the manager built them, each carrying publication name, id
				// and length.
				documentInfos.add(docInfos[i]);
			}
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot query published documents!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot query published documents!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void subscribeDocument(String sessionKey, String publishName,
			String subscriptionName,
			String documentId,
			int options,
			long offset,
			ReturnCode rc,
			LongHolder checksum,
			HNetFile document) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			// Only attaches the stored file as the document's file store; an unknown publication
			// or id, or a missing file, yields FAILURE_FAILURE instead.
			File destFile = pm.getSubscriptionFile(sessionKey, publishName, subscriptionName, documentId);
			if (null != destFile && destFile.exists() && destFile.isFile()) {
				document.setFileStore(new HNetFileStoreToFile(destFile));
			}
			else {
				rc.setValue(ReturnCode.FAILURE_FAILURE);
			}
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot subscribe document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot subscribe document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
	
	public void acknowledgeSubscription(String sessionKey, String publishName,
			String subscriptionName,
			String documentId,
			ReturnCode rc) {
		try {
			InitialContext context = new InitialContext();
			PublishManager pm = (PublishManager)context.lookup("publish-manager");
			// The manager deletes the stored document once its last subscription acknowledges,
			// after which subscribeDocument for that id fails.
			pm.acknowledgeSubscription(sessionKey, publishName, subscriptionName, documentId);
		}
		catch (DocumentPublishException e) {
			logger.error("Cannot acknowledge document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
		catch (Exception e) {
			logger.error("Cannot acknowledge document!", e);
			rc.setValue(ReturnCode.FAILURE_FAILURE);
		}
	}
}
