/*
 * Copies each file listed at a source location to a target location, and removes from the source
 * each one that reached the target, in one pass per call to doIt. Each side is either a remote
 * server reached through a SystemService stub over TCP or, in local mode, a directory on this
 * machine. A pass validates both connections, optionally evaluates a BeanShell precondition, lists
 * the source files, downloads each into a working directory, compares it with the target copy,
 * uploads it and deletes the source. A single ReturnCode is reset before each step and read
 * afterwards to decide whether the next step runs.
 */
package com.hs.frmwk.replication;

import bsh.Interpreter;

import com.hs.frmwk.hnet.DefaultHNetMarshalFactory;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshalArrayList;
import com.hs.frmwk.hnet.Prop;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.util.Adler32DataChecksum;
import com.hs.frmwk.hnet.util.DataChecksum;
import com.hs.frmwk.hrmi.StubBase;
import com.hs.frmwk.hrmi.TcpConnectionSource;
import com.hs.frmwk.server.ServerConstants;
import com.hs.frmwk.server.services.SystemService;
import com.hs.frmwk.server.services.stub.SystemServiceStub;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.naming.InitialContext;

import org.apache.log4j.Logger;

/**
 * Configure through the setters before calling doIt; the two service stubs are created on the
 * first doIt and reused by every later pass.
 */
class ReplicationJob {
	static Logger logger = Logger.getLogger(ReplicationJob.class);

	/**
	 * Default 60000; doIt never reads it, so any repetition of passes is driven outside this
	 * class.
	 */
	private long interval = 60000L;
	private String replicationName = null;
	private String workDir = "";
	/**
	 * Kept in step with workDir by setWorkDir; while it is null, doIt falls back to the
	 * java.io.tmpdir system property.
	 */
	private File workingDir = null;
	private String sourceServer = null;
	private int sourcePort = 9030;
	private String sourceDir = null;
	private String targetServer = null;
	private int targetPort = 9030;
	private String targetDir = null;
	/**
	 * Created lazily in doIt and kept for the job's lifetime, even for a side in local mode, where
	 * it is never called.
	 */
	private SystemService sourceSys = null;
	private SystemService targetSys = null;
	/**
	 * When true, the matching side is read or written directly on the local file system instead of
	 * through its service stub.
	 */
	private boolean sourceLocalMode = false;
	private boolean targetLocalMode = false;
	private Interpreter interpreter = null;
	private String preConditionSource = null;
	private String postConditionSource = null;
	/**
	 * Static, so the checksum implementation found through JNDI is shared by every job in this
	 * class loader.
	 */
	private static Class dataChecksumClazz = null;

	public ReplicationJob() {
	}
	
	public void setInterval(long interval) {
		this.interval = interval;
	}

	public long getInterval() {
		return this.interval;
	}
	
	public void setReplicationName(String replicationName) {
		this.replicationName = replicationName;
	}

	public String getReplicationName() {
		return replicationName;
	}
	
	public void setWorkDir(String workDir) {
		this.workDir = workDir;
		this.workingDir = new File(this.workDir);
	}

	public String getWorkDir() {
		return this.workDir;
	}
	
	public void setSourceServer(String sourceServer) {
		this.sourceServer = sourceServer;
	}

	public String getSourceServer() {
		return sourceServer;
	}
	
	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	public int getSourcePort() {
		return sourcePort;
	}
	
	public void setSourceDir(String sourceDir) {
		this.sourceDir = sourceDir;
	}

	public String getSourceDir() {
		return this.sourceDir;
	}
	
	public void setTargetServer(String targetServer) {
		this.targetServer = targetServer;
	}

	public String getTargetServer() {
		return targetServer;
	}
	
	public void setTargetPort(int targetPort) {
		this.targetPort = targetPort;
	}

	public int getTargetPort() {
		return targetPort;
	}
	
	public void setTargetDir(String targetDir) {
		this.targetDir = targetDir;
	}

	public String getTargetDir() {
		return this.targetDir;
	}
	
	public void setSourceLocalMode(boolean sourceLocalMode) {
		this.sourceLocalMode = sourceLocalMode;
	}

	public boolean getSourceLocalMode() {
		return this.sourceLocalMode;
	}
	
	public void setTargetLocalMode(boolean targetLocalMode) {
		this.targetLocalMode = targetLocalMode;
	}

	public boolean getTargetLocalMode() {
		return this.targetLocalMode;
	}

	public void setInterpreter(Interpreter interpreter) {
		this.interpreter = interpreter;
	}
	
	public void setPreConditionSource(String preConditionSource) {
		this.preConditionSource = preConditionSource;
	}
	
	public String getPreConditionSource() {
		return this.preConditionSource;
	}
	
	public void setPostConditionSource(String postConditionSource) {
		this.postConditionSource = postConditionSource;
	}
	
	public String getPostConditionSource() {
		return this.postConditionSource;
	}
	
	public void doIt() {
		// 1. create working dir if necessary
		if (null == workingDir) {
			workingDir = new File(System.getProperty("java.io.tmpdir"));
		}
		if (!workingDir.exists() || !workingDir.isDirectory()) {
			workingDir.mkdirs();
		}
		
		// 2. initialize source and target server, if necessary!
		if (null == sourceSys) {
			// Host and port are bound when the stub is first built, so changing sourceServer or
			// sourcePort after the first doIt has no effect.
			sourceSys = new SystemServiceStub();
			((StubBase) sourceSys).setConnectionSource(new TcpConnectionSource(sourceServer, sourcePort));
		}
		if (null == targetSys) {
			targetSys = new SystemServiceStub();
			((StubBase) targetSys).setConnectionSource(new TcpConnectionSource(targetServer, targetPort));
		}
		
		// 3. ping source and target to validate connections
		if (!this.validateSourceAndTargetConnection()) {
			// Ends the pass without logging; the next call tries again with the same stubs.
			return;
		}
		
		// 4. validate precondition, if necessary!
		boolean preConditionValid = true;
		// A script that throws or yields a non-Boolean also leaves this true, so only an explicit
		// false blocks the pass.
		if (null != interpreter && null != preConditionSource) {
			try {
				// Interpreter.source reads and evaluates a script file by this name; its final
				// value is the script's result.
				Object retObj = interpreter.source(preConditionSource);
				if (retObj instanceof Boolean) {
					Boolean retValue = (Boolean) retObj;
					preConditionValid = retValue.booleanValue();
				}
			}
			catch (Exception e) {
				logger.warn("Cannot validate precondition: " + preConditionSource, e);
			}
		}
		
		// 5. assume preconditon is valid if interpreter or precondition is not available
		if (!preConditionValid) {
			logger.warn("Cannot validate pre-condition!");
			return;
		}
		
		// 6. enumerate source documents
		ReturnCode rc = new ReturnCode();
		HNetMarshalArrayList hmalProps = new HNetMarshalArrayList();
		// Registers Prop as the item type for entries the list receives from the service.
		hmalProps.setItemFactory(new DefaultHNetMarshalFactory(Prop.class));
		try {
			// If listing throws, the loop below still runs over whatever entries were added before
			// the failure, possibly none.
			fillSourceDocuments(hmalProps, rc);
		}
		catch (Exception e) {
			logger.warn("Cannot fill document informations!", e);
		}
		
		// 7. go through the list of source docs
		Iterator it = hmalProps.iterator();
		while(it.hasNext()) {
			Prop dp = (Prop) it.next();
			// Reset per document so a success from the previous document cannot carry over into
			// this one.
			rc.init(false);
			
			// 7.1 download document from source to working dir unless an up-to-date copy is already there
			File temp = null;
			try {
				temp = downloadSourceDocument(dp, 0L, rc);
				if (rc.isSucceeded()) {
					logger.info("Downloaded document: " + dp);
				}
			}
			catch (Exception e){
				logger.warn("Cannot download document: " + e.toString());
			}
			
			// In local mode a missing source file returns null without touching the ReturnCode,
			// which was just reset to failed, so such an entry lands in the else branch.
			if (rc.isSucceeded() && null != temp && temp.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("download succeeded!");
				}
				// 7.2.1 fetch the properties of the target document
				rc.init(false);
				HNetMarshalArrayList hmalTargetProps = new HNetMarshalArrayList();
				hmalTargetProps.setItemFactory(new DefaultHNetMarshalFactory(Prop.class));
				try {
					fillTargetDocuments(dp, hmalTargetProps, rc);
				}
				catch (Exception e){
					logger.warn("Cannot fill target document information!", e);
				}
				Prop udp = null;
				// Only the first returned entry is compared; in local mode a target path that is a
				// directory yields one entry per file inside it, in listing order.
				if (hmalTargetProps.size() > 0) {
					udp = (Prop) hmalTargetProps.get(0);
				}
				
				
				// 7.2.2 upload document to target server
				rc.init(false);
				HNetFile hnfUpload = new HNetFile();
				// The upload reads its content from the file just downloaded into the working
				// directory.
				hnfUpload.setFileStore(new HNetFileStoreToFile(temp));
				try {
					uploadDocumentToTarget(dp, udp, 0L, rc, hnfUpload, temp);
					if (rc.isSucceeded()) {
						logger.info("Uploaded document: " + dp);
						// 7.2.3 remove source document once the target holds it
						removeSourceDocument(dp, rc);
						if (logger.isDebugEnabled()) {
							if (rc.isSucceeded()) {
								logger.debug("succeeded in removing document!");
							}
							else {
								logger.debug("failed to remove document!");
							}
						}
					}
				}
				catch (Exception e){
					logger.warn("Cannot upload document.", e);
				}
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("download incomplete!");
					logger.debug("rc: " + rc.getValue());
					logger.debug("temp: " + temp);
				}
			}
		}
		
		// 8. validate postcondition, if necessary!
		if (null != interpreter && null != postConditionSource) {
			try {
				Object retObj = interpreter.source(postConditionSource);
				if (retObj instanceof Boolean) {
					Boolean retValue = (Boolean) retObj;
				}
			}
			catch (Exception e) {
				logger.warn("Cannot validate post condition: " + postConditionSource, e);
			}
		}
	}
	
	/**
	 * In local mode a Prop holds name, length and lastModified for each regular file directly
	 * inside the directory; subdirectories are skipped and no checksum is computed.
	 */
	private void fillSourceDocuments(HNetMarshalArrayList hmalProps, ReturnCode rc) {
		if (!sourceLocalMode) {
			sourceSys.getDocumentProperties(sourceDir, true, ":", rc, hmalProps);
		}
		else {
			// Every local path in this class goes through StringUtils.replaceByProperties before
			// use.
			File dir = new File(StringUtils.replaceByProperties(sourceDir));
			if (dir.exists() && dir.isDirectory()) {
				File [] files = dir.listFiles();
				// listFiles returns null when the directory cannot be read, which is treated as an
				// empty listing.
				int fileCount = null == files ? 0 : files.length;
				File f = null;
				Prop p = null;
				for (int i=0; i<fileCount; i++) {
					f = files[i];
					if (f.isFile()) {
						// fill the properties with corresponding information
						p = new Prop();
						p.set("name", f.getName());
						p.set("length", Long.toString(f.length()));
						p.set("lastModified", Long.toString(f.lastModified()));
						hmalProps.add(p);
					}
				}
			}
		}
	}
	
	/**
	 * Looks up targetDir/name; locally a directory gives one Prop per file inside it, a plain file
	 * gives one Prop for itself, and a missing path leaves the list empty.
	 */
	private void fillTargetDocuments(Prop dp, HNetMarshalArrayList hmalProps, ReturnCode rc) {
		String docName = dp.get("name");
		if (!targetLocalMode) {
			String docPath = new StringBuffer(targetDir).append('/').append(docName).toString();
			targetSys.getDocumentProperties(docPath, true, ":", rc, hmalProps);
		}
		else {
			File dir = new File(StringUtils.replaceByProperties(new StringBuffer(targetDir).append('/').append(docName).toString()));
			if (dir.exists()) {
				if (dir.isDirectory()) {
					File [] files = dir.listFiles();
					int fileCount = null == files ? 0 : files.length;
					File f = null;
					Prop p = null;
					for (int i=0; i<fileCount; i++) {
						f = files[i];
						if (f.isFile()) {
							// fill the properties with corresponding information
							p = new Prop();
							p.set("name", f.getName());
							p.set("length", Long.toString(f.length()));
							p.set("lastModified", Long.toString(f.lastModified()));
							// Local target entries always carry a checksum, computed here with the
							// same method used for the working copy.
							p.set("checksum", Long.toString(getFileChecksum(f)));
							hmalProps.add(p);
						}
					}
				}
				else {
					Prop p = new Prop();
					p.set("name", dir.getName());
					p.set("length", Long.toString(dir.length()));
					p.set("lastModified", Long.toString(dir.lastModified()));
					p.set("checksum", Long.toString(getFileChecksum(dir)));
					hmalProps.add(p);
				}
			}
		}
	}
	
	/**
	 * Returns the working-directory file holding the document, or null in local mode when the
	 * source file is missing.
	 */
	private File downloadSourceDocument(Prop dp, long offset, ReturnCode rc) {
		File temp = null;
		String docName = dp.get("name");
		if (!sourceLocalMode) {
			// check if the file already exists of the working dir
			temp = new File(workingDir, docName);
			boolean needToDownload = true;
			if (temp.exists() && temp.isFile()) {
				// compare lengths and checksums
				long tempLength = temp.length();
				long docLength = dp.getLong("length");
				long tempChecksum = getFileChecksum(temp);
				long docChecksum = dp.getLong("checksum");
				// A cached copy is reused only when both length and checksum match; for example
				// lengths 1024 and 1024 with equal checksums skip the download, while any length
				// difference forces it.
				if (tempLength == docLength) {
					needToDownload = (tempChecksum != docChecksum);
					if (logger.isDebugEnabled()) {
						logger.debug("need to download ? " + needToDownload);
					}
				}
			}
			
			if (needToDownload) {
				// download document from source to working dir
				HNetFile hnfTemp = new HNetFile();
				hnfTemp.setFileStore(new HNetFileStoreToFile(temp));
				if (logger.isDebugEnabled()) {
					logger.debug("dn.temp: " + temp);
					logger.debug("this.workingDir: " + workingDir);
				}
				// The content is written into the working-directory file through
				// HNetFileStoreToFile.
				sourceSys.downloadDocument(new StringBuffer(sourceDir).append('/').append(docName).toString(), 0L, rc, hnfTemp);
			}
			else {
				// Marks the step succeeded so the caller proceeds to upload the cached copy.
				rc.init(true);
			}
		}
		else {
			File source = new File(StringUtils.replaceByProperties(new StringBuffer(sourceDir).append('/').append(docName).toString()));
			if (source.exists() && source.isFile()) {
				temp = new File(workingDir, docName);
				// now copy locally (the source is removed once the target holds it)
				rc.init(copyFile(source, temp, false));
			}
		}
		return temp;
	}
	
	/**
	 * Remote mode uploads only when the content differs from the target copy; local mode moves the
	 * working file into the target path.
	 */
	private void uploadDocumentToTarget(Prop dp, Prop udp, long offset, ReturnCode rc, HNetFile hnfTemp, File temp) {
		String docName = dp.get("name");
		if (logger.isDebugEnabled()) {
			logger.debug("this.targetLocalMode: " + this.targetLocalMode);
		}
		if (!targetLocalMode) {
			boolean needToUpload = true;
			// getFileChecksum yields 0 when it fails, so a value of 0 counts as unknown and forces
			// the upload; for example 12345 against 12345 skips it, 12345 against 0 uploads.
			if (null != udp && dp.getLong("checksum") > 0L && udp.getLong("checksum") > 0L) {
				needToUpload = (dp.getLong("checksum") != udp.getLong("checksum"));
			}
			if (needToUpload) {
				rc.init(false);
				targetSys.uploadDocument(new StringBuffer(targetDir).append('/').append(docName).toString(), 0L, hnfTemp, rc);
				if (rc.isSucceeded()) {
					// remove from working dir
					if (temp.delete()) {
						if (logger.isDebugEnabled()) {
							logger.debug("succeeded in removing document!");
						}
					}
					else {
						if (logger.isDebugEnabled()) {
							logger.debug("failed to remove document!");
						}
					}
				}
			}
			else {
				// the target already holds the same content
				rc.init(true);
			}
		}
		else {
			File target = new File(StringUtils.replaceByProperties(new StringBuffer(targetDir).append('/').append(docName).toString()));
			if (logger.isDebugEnabled()) {
				logger.debug("target: " + target);
				logger.debug("temp: " + temp);
			}
			// Passing true makes copyFile move the working file, so nothing is left in the working
			// directory on success.
			rc.init(copyFile(temp, target, true));
		}
	}
	
	private void removeSourceDocument(Prop dp, ReturnCode rc) {
		String docName = dp.get("name");
		if (!sourceLocalMode) {
			// A failure is logged at error level, unlike local mode, where a failed delete is
			// logged only at debug level.
			sourceSys.removeDocument(new StringBuffer(sourceDir).append('/').append(docName).toString(), "", rc);
			if (rc.isFailed()) {
				logger.error("Failed to remove document fron source server: " + sourceDir + "/" + docName);
			}
		}
		else {
			File source = new File(StringUtils.replaceByProperties(new StringBuffer(sourceDir).append('/').append(docName).toString()));
			try {
				if (!source.delete()) {
					logger.debug("Failed to delete source document: " + source);
				}
			}
			catch (Exception e) {
				logger.debug("Cannot delete source document!", e);
			}
		}
	}
	
	/**
	 * With removeSource, a rename is tried first and counts as success on its own; otherwise the
	 * bytes are copied in 4096-byte chunks, overwriting the target, and the source is deleted
	 * afterwards. Returns true on a rename or a completed copy.
	 */
	private boolean copyFile(File source, File target, boolean removeSource) {
		FileInputStream fisSource = null;
		BufferedInputStream bisSource = null;
		FileOutputStream fosTarget = null;
		BufferedOutputStream bosTarget = null;
		boolean renamed = false;
		boolean copied = false;
		if (removeSource) {
			renamed = source.renameTo(target);
			if (renamed) {
				return true;
			}
		}
		// Reached only when no rename happened, either because none was asked for or because it
		// failed.
		if (!removeSource || !renamed) {
			try {
				fisSource = new FileInputStream(source);
				bisSource = new BufferedInputStream(fisSource);
				fosTarget = new FileOutputStream(target);
				bosTarget = new BufferedOutputStream(fosTarget);
				byte [] bytes = new byte[4096];
				int readLen = bisSource.read(bytes, 0, 4096);
				while(-1 != readLen) {
					bosTarget.write(bytes, 0, readLen);
					readLen = bisSource.read(bytes, 0, 4096);
				}
				bosTarget.flush();
				copied = true;
			}
			catch (Exception e) {
				logger.error("Error during copyFile!", e);
			}
			finally {
				// Each stream is closed in its own try so one failure cannot keep the others open;
				// closing a wrapped stream a second time is harmless.
				if (null != bisSource) {
					try {
						bisSource.close();
					}
					catch (Exception e) {
						
					}
				}
				if (null != fisSource) {
					try {
						fisSource.close();
					}
					catch (Exception e) {
						
					}
				}
				if (null != bosTarget) {
					try {
						bosTarget.close();
					}
					catch (Exception e) {
						
					}
				}
				if (null != fosTarget) {
					try {
						fosTarget.close();
					}
					catch (Exception e) {
						
					}
				}
			}
		}
		// a copied source is removed as a renamed one would be
		if (copied && removeSource) {
			// The result of delete is ignored; the return value reports only whether the copy
			// completed.
			source.delete();
		}
		return copied;
	}
	
	/**
	 * Returns 0 when any step fails: if the class cannot be instantiated the checksum object stays
	 * null, the update call throws, and the catch below leaves the result at 0.
	 */
	private static long getFileChecksum(File f) {
		long chksum = 0L;
		// While no JNDI entry is found, the lookup is repeated on every call; once found, the
		// class is cached for all later calls.
		if (null == dataChecksumClazz) {
			// check if there is an entry for "datachecksums"
			try {
				InitialContext context = new InitialContext();
				Map map = (Map) context.lookup("datachecksums");
				if (null != map) {
					dataChecksumClazz = (Class) map.get("default.checksum");
				}
			}
			catch (Exception e) {
				logger.error("Cannot initialize data checksum!", e);
			}
		}
		DataChecksum dc = null;
		try {
			if (null == dataChecksumClazz) {
				// The Adler32 implementation is used whenever JNDI provides no class under
				// default.checksum.
				dc = new Adler32DataChecksum();
			}
			else {
				dc = (DataChecksum) dataChecksumClazz.newInstance();
			}
		}
		catch (Exception e) {
			logger.error("Cannot instantiate datachecksum!", e);
		}
		try{
			dc.update(f);
			chksum = dc.getValue();
		}
		catch (Exception e){
			logger.error("Cannot calculate checksum of file: " + f);
		}
		return chksum;
	}

	/**
	 * the purpose of this method is to validate sourceSys and targetSys connections before working with them.
	 */
	private boolean validateSourceAndTargetConnection() {
		// A side in local mode counts as connected without any network check.
		boolean sourceConnected = (this.sourceLocalMode);
		boolean targetConnected = (this.targetLocalMode);
		
		if (!sourceConnected) {
			try {
				HNetTransport trans = ((StubBase) this.sourceSys).createTransport();
				// A null transport leaves the flag false, and an exception is swallowed with the
				// same effect, so either one makes the method return false.
				if (null != trans) {
					sourceConnected = ((StubBase) this.sourceSys).isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS);
					// an invalid source server skips the target check
					if (!sourceConnected) {
						return false;
					}
				}
			}
			catch (Exception e) {
				
			}
			finally {
				((StubBase) this.sourceSys).releaseTransport();
			}
		}
		if (!targetConnected) {
			try {
				HNetTransport trans = ((StubBase) this.targetSys).createTransport();
				if (null != trans) {
					targetConnected = ((StubBase) this.targetSys).isValidTransport(trans, ServerConstants.VALID_SERVER_MARKS);
				}
			}
			catch (Exception e) {
				
			}
			finally {
				((StubBase) this.targetSys).releaseTransport();
			}
		}
		
		// Both sides must pass; the transport of each checked side is released in its finally
		// block whatever the result.
		return (sourceConnected && targetConnected);
	}
}
