/*
 * Keeps publications of documents in a directory tree, each publication with its named
 * subscriptions, and stores, replaces and retires the document files. configure builds the map
 * from publication name to Publication, attaches each one's subscription table from a JDBM record
 * store and binds the manager in JNDI; initialize then creates the repository and work directories
 * and binds it again under the PublishManager interface name. publishFile moves an uploaded file
 * in under a new time-and-sequence id, republishFile overwrites or patches it, and
 * acknowledgeSubscription deletes it once no subscription is left for it. The publication map and
 * the sequence counter are the state all calls share.
 */
package com.hs.frmwk.dm.manager;

import com.hs.frmwk.dm.DocumentInfo;
import com.hs.frmwk.dm.DocumentPublish;
import com.hs.frmwk.dm.DocumentPublishException;
import com.hs.frmwk.dm.PublishManager;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import jdbm.JDBMRecordManager;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;

public class FileBasePublishManager extends AbstractLogEnabled implements
		PublishManager, Configurable, Startable, Initializable, Serviceable {
	/**
	 * Prefix and suffix of the temporary files getTempPublishFile creates inside workDir.
	 */
	private static final String TEMP_PREFIX = "_fbpm";
	private static final String TEMP_SUFFIX = ".tmp";
	
	static Logger logger = Logger.getLogger(FileBasePublishManager.class);
	/**
	 * Root handed to every Publication for its files; set in configure and created in initialize.
	 */
	private File repositoryDir = null;
	private File workDir = null;
	/**
	 * Record store holding each publication's subscription table; it stays null when opening fails
	 * in configure, and each getHashtable call below then throws and is only logged.
	 */
	private JDBMRecordManager repositoryData = null;
	/**
	 * Publication name to Publication, filled by configure and createPublish; a Hashtable, so
	 * single gets and puts are synchronized and key order is not defined.
	 */
	private Map publications = null;
	/**
	 * Last sequence number handed out by getNextSequence, which keeps it between 1 and 999 once
	 * used.
	 */
	int idIndex = 0;
	
	public void configure(Configuration configuration)
			throws ConfigurationException {
		// JNDI name this manager is bound under at the end of configure; DocumentPublishImpl looks
		// up "publish-manager", so the two names must agree for its calls to reach this instance.
		String resource = configuration.getAttribute("resource", "publish_resource");
		// Path of the record store after StringUtils property substitution, "repository" when the
		// element has no value.
		String dataPath = StringUtils.replaceByProperties(
				configuration.getChild("repositoryData").getValue("repository"));
		try {
			try {
				// The store's file is "<dataPath>.db"; its missing parent directories are created
				// first, and any error while doing so is ignored.
				File dataFile = new File(new StringBuffer(dataPath).append(".db").toString());
				if (!dataFile.exists()) {
					File parent = dataFile.getParentFile();
					if (null != parent && !parent.exists()) {
						parent.mkdirs();
					}
				}
			}
			catch (Exception ae) {
				
			}
			repositoryData = new JDBMRecordManager(dataPath);
		}
		catch (Exception e) {
			logger.error(new StringBuffer().append("Cannot initialize JDBM database: ")
					.append(dataPath).toString(), e);
		}
		
		// Both directories default to relative names and are only created in initialize, so
		// configure has to run first.
		repositoryDir = new File(StringUtils.replaceByProperties(
				configuration.getChild("repositoryDir").getValue("publish_repository")));
		workDir = new File(StringUtils.replaceByProperties(
				configuration.getChild("workDir").getValue("publish_work")));
		
		// Each child of publications carries a name attribute and a subscriptions element whose
		// children name its subscriptions; a child without a name attribute makes getAttribute
		// throw ConfigurationException out of configure.
		Configuration[] pubConfs = configuration.getChild("publications").getChildren();
		int pubsCount = null == pubConfs ? 0 : pubConfs.length;
		publications = new Hashtable();
		for (int i = 0; i < pubsCount; i++) {
			Configuration pubConf = pubConfs[i];
			String pubName = pubConf.getAttribute("name");
			Publication pub = new Publication();
			pub.setName(pubName);
			
			Configuration[] subConfs = pubConf.getChild("subscriptions").getChildren();
			int subCount = null == subConfs ? 0 : subConfs.length;
			for (int j = 0; j < subCount; j++) {
				Configuration subConf = subConfs[j];
				String subName = subConf.getAttribute("name");
				pub.addSubscription(subName);
			}
			
			// A failure here is logged and the publication is still registered, without its
			// subscription table.
			try {
				pub.setSubscriptionHashtable(repositoryData.getHashtable(pubName));
			}
			catch (Exception e) {
				logger.error(new StringBuffer().append("Cannot set subscription table for ")
						.append(pubName).toString(), e);
			}
			pub.setRootRepositoryDir(repositoryDir);
			
			// A later publication with the same name replaces the earlier one.
			publications.put(pubName, pub);
		}
		
		try {
			InitialContext context = new InitialContext();
			// A binding failure is only logged, and configure still completes.
			context.rebind(resource, this);
		}
		catch (Exception e) {
			logger.error("Cannot set initial context!", e);
		}
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	public void initialize() throws Exception {
		// repositoryDir and workDir are null until configure has run, so calling this first throws
		// NullPointerException.
		if (!repositoryDir.exists() || !repositoryDir.isDirectory()) {
			repositoryDir.mkdirs();
		}
		if (!workDir.exists() || !workDir.isDirectory()) {
			workDir.mkdirs();
		}
		
		// Export itself.
		try {
			InitialContext context = new InitialContext();
			// Binds the same instance a second time, under the interface's class name; failures
			// are ignored.
			context.rebind(PublishManager.class.getName(), this);
		}
		catch (Exception e) {}
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Startable#start()
	 */
	public void start() throws Exception {

	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
	}

	/* (non-Javadoc)
	 * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
	 */
	public void service(ServiceManager manager) throws ServiceException {
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#createSession(java.lang.String)
	 */
	public String createSession(String connectionInfo) throws DocumentPublishException {
		// The session key is the connection info itself, unchanged.
		return connectionInfo;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getTempPublishFile(java.lang.String, java.lang.String)
	 */
	public File getTempPublishFile(String sessionKey, String publishName)
			throws DocumentPublishException {
		File tempFile = null;
		try {
			// On failure the error is logged and null is returned.
			tempFile = File.createTempFile(TEMP_PREFIX, TEMP_SUFFIX, workDir);
		}
		catch (Exception e) {
			logger.error("Cannot create temporary file!", e);
		}
		
		return tempFile;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#publishFile(java.lang.String, java.lang.String, java.io.File, int, long)
	 */
	public DocumentInfo publishFile(String sessionKey, String publishName, File file,
			int options, long chksum) throws DocumentPublishException {
		DocumentInfo docInfo = new DocumentInfo();
		// An unknown publication yields a DocumentInfo without an id, which DocumentPublishImpl
		// turns into a failure code.
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			// option bit 1: incremental, bit 4: checksum
			boolean isIncremental = (DocumentPublish.OPTION_INCREMENTAL == (DocumentPublish.OPTION_INCREMENTAL & options));
			boolean useChecksum = (DocumentPublish.OPTION_USE_CHKSUM == (DocumentPublish.OPTION_USE_CHKSUM & options));
			String docId = createDocumentId();
			
				// Reserves the document's file in the publication, moves the upload there and
				// commits the id; commitFile runs whatever the move's outcome, and only a
				// successful move puts the id into the result.
				File destFile = pub.createFile(docId);
				boolean succeeded = moveFile(file, destFile);
				pub.commitFile(docId);
				
				if (succeeded) {
					docInfo.setPublishName(publishName);
					docInfo.setDocumentId(docId);
				}
				// TODO use checksum
		}
		
		return docInfo;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#republishFile(java.lang.String, java.lang.String, java.lang.String, java.io.File, int, long, long)
	 */
	public DocumentInfo republishFile(String sessionKey, String publishName,
			String documentId, File file, int options, long offset, long chksum)
			throws DocumentPublishException {
		DocumentInfo docInfo = new DocumentInfo();
		Publication pub = (Publication)publications.get(publishName);
		// Both an unknown publication and a missing document file leave the result without an id.
		File destFile = null == pub ? null : pub.getFile(documentId);
		if (null != destFile && destFile.isFile()) {
			// option bit 1: incremental (written at offset into the existing content)
			boolean isIncremental = (DocumentPublish.OPTION_INCREMENTAL == (DocumentPublish.OPTION_INCREMENTAL & options));
			// Incremental writes the uploaded bytes into the existing file starting at offset;
			// otherwise the uploaded file takes the place of the stored one.
			boolean succeeded = isIncremental ? writeFile(file, destFile, offset) : moveFile(file, destFile);
			
			if (succeeded) {
				docInfo.setPublishName(publishName);
				docInfo.setDocumentId(documentId);
			}
			// TODO use checksum
		}
		
		return docInfo;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getPublishNames(java.lang.String)
	 */
	public String[] getPublishNames(String sessionKey) throws DocumentPublishException {
		// Null when configure has not run; otherwise one entry per publication, in the Hashtable's
		// iteration order.
		String[] pubNames = null;
		if (null != publications) {
			int size = publications.size();
			pubNames = new String[size];
			Iterator it = publications.keySet().iterator();
			int i = 0;
			while (it.hasNext()) {
				pubNames[i++] = (String)it.next();
			}
		}
		
		return pubNames;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getSubscriptionNames(java.lang.String, java.lang.String)
	 */
	public String[] getSubscriptionNames(String sessionKey, String publishName)
			throws DocumentPublishException {
		String[] subNames = null;
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			// Null for an unknown publication, which DocumentPublishImpl treats as an empty list.
			subNames = pub.getSubscriptionNames();
		}
		return subNames;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#createPublish(java.lang.String, java.lang.String)
	 */
	public void createPublish(String sessionKey, String publishName)
			throws DocumentPublishException {
		// Replaces any publication of the same name; unlike those built in configure, it starts
		// with no subscriptions and no table from the record store.
		Publication pub = new Publication();
		pub.setName(publishName);
		pub.setRootRepositoryDir(repositoryDir);
		
		publications.put(publishName, pub);
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#removePublish(java.lang.String, java.lang.String, boolean)
	 */
	public void removePublish(String sessionKey, String publishName,
			boolean cascade) throws DocumentPublishException {
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			// Only the map entry goes; the publication's files stay in the repository.
			publications.remove(publishName);
		}
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#createSubscription(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void createSubscription(String sessionKey, String publishName,
			String subscriptionName) throws DocumentPublishException {
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			// An unknown publication is passed over without any error or log.
			pub.addSubscription(subscriptionName);
		}
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#removeSubscription(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void removeSubscription(String sessionKey, String publishName,
			String subscriptionName, boolean cascade) throws DocumentPublishException {
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			pub.removeSubscription(subscriptionName);
		}
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getDocumentChecksum(java.lang.String, java.lang.String, java.lang.String)
	 */
	public long getDocumentChecksum(String sessionKey, String publishName,
			String documentId) throws DocumentPublishException {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getPublishedDocuments(java.lang.String, java.lang.String)
	 */
	public DocumentInfo[] getPublishedDocuments(String sessionKey,
			String publishName) throws DocumentPublishException {
		DocumentInfo[] docInfos = null;
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			// the documents, not the subscription marker files: ids are "<millis>.<sequence>"
			File[] docFiles = pub.getRepositoryDir().listFiles(
					(FilenameFilter)new AwkFilenameFilter("^[0-9]+\\.[0-9]+$"));
			// listFiles returns null when the directory is missing or unreadable, which gives an
			// empty array here.
			int docCount = null == docFiles ? 0 : docFiles.length;
			docInfos = new DocumentInfo[docCount];
			for (int i = 0; i < docCount; i++) {
				docInfos[i] = new DocumentInfo();
				docInfos[i].setPublishName(publishName);
				docInfos[i].setDocumentId(docFiles[i].getName());
				// The length is the stored file's current size in bytes.
				docInfos[i].setLength(docFiles[i].length());
			}
		}
		return docInfos;
	}
	
	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#removePublishedDocument(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public void removePublishedDocument(String sessionKey, String publishName,
			String documentId, boolean cascade) throws DocumentPublishException {

	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#acknowledgeSubscription(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public void acknowledgeSubscription(String sessionKey, String publishName,
			String subscriptionName, String documentId) throws DocumentPublishException {
		Publication pub = (Publication)publications.get(publishName);
		if (null != pub) {
			File destFile = pub.getFile(documentId);
			if (null != destFile && destFile.isFile()) {
				// As used here, removeSubscription returns how many subscriptions are still
				// outstanding for this document; zero means the last one has just acknowledged.
				int subCount = pub.removeSubscription(subscriptionName, documentId);
				if (0 == subCount) {
					if (logger.isDebugEnabled()) {
						logger.debug("subscription count is now zero!");
					}
					// A failed delete is only logged; the file stays and getPublishedDocuments
					// keeps listing it.
					boolean deleted = destFile.delete();
					if (!deleted) {
						logger.error(new StringBuffer().append("Cannot delete published document: ")
								.append(destFile).toString());
					}
				}
				else {
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuffer().append("current subscription count is ")
								.append(subCount).toString());
					}
				}
			}
			else {
				logger.warn(new StringBuffer().append("Cannot find the file for ")
						.append(documentId).toString());
			}
		}
		else {
			logger.warn(new StringBuffer().append("Cannot find publication named ")
					.append(publishName).toString());
		}
	}

	/* (non-Javadoc)
	 * @see com.hs.frmwk.dm.PublishManager#getSubscriptionFile(java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	public File getSubscriptionFile(String sessionKey, String publishName,
			String subscription, String documentId) throws DocumentPublishException {
		File destFile = null;
		try {
			Publication pub = (Publication)publications.get(publishName);
			// An unknown publication leaves pub null; the resulting NullPointerException is caught
			// and logged and null is returned, which DocumentPublishImpl reports as a failure.
			destFile = pub.getFile(documentId);
		}
		catch (Exception e) {
			logger.error("Cannot get the subscription file!", e);
		}
		
		return destFile;
	}
	
	/**
	 * Returns true when the content reached dest, by rename or by copy; the source is gone in both
	 * cases unless its delete fails.
	 */
	private static boolean moveFile(File source, File dest) {
		// renameTo can fail, for example across file systems; the copy below covers that case.
		boolean succeeded = source.renameTo(dest);
		if (!succeeded) {
			// rename failed: copy the content, then remove the source
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				fis = new FileInputStream(source);
				bis = new BufferedInputStream(fis);
				fos = new FileOutputStream(dest);
				bos = new BufferedOutputStream(fos);
				byte[] bytes = new byte[4096];
				
				// Copies in 4096-byte chunks until read returns -1; any exception in the loop
				// leaves succeeded false.
				int readLen = bis.read(bytes, 0, 4096);
				while (-1 != readLen) {
					bos.write(bytes, 0, readLen);
					
					readLen = bis.read(bytes, 0, 4096);
				}
				// Flushed before succeeded is set, so a write error at this point still counts as
				// a failure.
				bos.flush();
				succeeded = true;
			}
			catch (Exception e) {}
			finally {
				// Each stream is closed in its own try so that one failing close does not skip the
				// others.
				try {
					if (null != bos) {
						bos.close();
					}
				}
				catch (Exception e) {} 
				try {
					if (null != fos) {
						fos.close();
					}
				}
				catch (Exception e) {} 
				try {
					if (null != bis) {
						bis.close();
					}
				}
				catch (Exception e) {}
				try {
					if (null != fis) {
						fis.close();
					}
				}
				catch (Exception e) {}
			}
			// the source stays when the copy failed
			boolean deleted = !succeeded || source.delete();
			if (!deleted) {
				logger.warn(new StringBuffer().append("Cannot delete file: ")
						.append(source).toString());
			}
		}
		
		return succeeded;
	}
	
	/**
	 * Opens dest in "rw" mode, which keeps its existing bytes: a 10-byte file patched with 4 bytes
	 * at offset 8 ends up 12 bytes long with bytes 0 to 7 unchanged.
	 */
	private static boolean writeFile(File source, File dest, long offset) {
		boolean succeeded = false;
		FileInputStream fis = null;
		RandomAccessFile raf = null;
		try {
			fis = new FileInputStream(source);
			raf = new RandomAccessFile(dest, "rw");
			raf.seek(offset);
			IOUtils.copy(fis, Channels.newOutputStream(raf.getChannel()));
			// Any exception before this point is logged and leaves the result false.
			succeeded = true;
		}
		catch (Exception e) {
			logger.error(new StringBuffer().append("Cannot write file: ")
					.append(dest).toString(), e);
		}
		finally {
			try {
				if (null != raf) {
					raf.close();
				}
			}
			catch (Exception e) {}
			try {
				if (null != fis) {
					fis.close();
				}
			}
			catch (Exception e) {}
		}
		
		return succeeded;
	}
	
	/**
	 * Ids created in the same millisecond differ only by their sequence, so 123456 ms with
	 * sequence 7 gives "123456.7".
	 */
	private String createDocumentId() {
		StringBuffer sb = new StringBuffer(17);
		long t = System.currentTimeMillis();
		int seq = getNextSequence();
		
		sb.append(t).append('.').append(seq);
		
		return sb.toString();
	}
	
	/**
	 * Synchronized so concurrent publishes do not read the same counter; after 999 it resets, so
	 * idIndex 999 becomes 0 and 1 is returned, and the first call also returns 1.
	 */
	private synchronized int getNextSequence() {
		if (idIndex > 998) {
			idIndex = 0;
		}
		
		return ++idIndex;
	}
}
