package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.transport.HNetProgressListener;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;
import com.hs.frmwk.server.multicast.MulticastInputStream;
import com.hs.frmwk.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * A class which represents binary(variable length) stream object.
 * The content is read from and written to an HNetFileStore,
 * so you have to set the file store in advance.
 */
public class HNetFile implements HNetMarshal {
	static Logger logger = Logger.getLogger(HNetFile.class);

	/**
	 * A transfer mode flag: stream mode.
	 */
	public static final int TRANSFER_STREAM_MODE = 0;
	
	/**
	 * A transfer mode flag: compressed mode.
	 */
	public static final int TRANSFER_COMPRESSED_MODE = -2;

	/**
	 * A transfer mode flag: recovery mode.
	 */
	public static final int TRANSFER_RECOVERY_MODE = -3;

	/**
	 * A transfer mode flag: rewind mode.
	 */
	public static final int TRANSFER_REWIND_MODE = -4;
	
	/**
	 * A transfer mode flag: only the Uri is delivered, not the binary data.
	 */
	public static final int TRANSFER_JUST_URI_MODE = -12 ;

	private InputStream in = null;
	private OutputStream out = null;

	private HNetFileStore fileStore = null;
	private HNetFileStore remoteFileStore = null;
	private HNetProgressListener progressListener = null;
	private boolean autoFlush = false;
	private boolean deleteAfterMarshal = false;
	private boolean multicasted = false;

	/**
	 * Default constructor for HNetFile.
	 *
	 */
	public HNetFile() {
	}
	
	/**
	 * Custom constructor for HNetFile.
	 */
	public HNetFile(HNetFileStore fileStore) {
		this.fileStore = fileStore;
	}

	/**
	 * Sets boolean flag.
	 * If set to true it deletes file after marshal(sending).
	 */
	public void setDeleteAfterMarshal(boolean deleteAfterMarshal) {
		this.deleteAfterMarshal = deleteAfterMarshal;
	}

	/**
	 * Returns boolean flag.
	 * If set to true it deletes file after marshal(sending).
	 */
	public boolean getDeleteAfterMarshal() {
		return deleteAfterMarshal;
	}

	/**
	 * Sets auto flush flag used while writing the content.
	 * The default value is false.
	 */
	public void setAutoFlush(boolean autoFlush) {
		this.autoFlush = autoFlush;
	}

	/**
	 * Returns auto flush flag used while writing the content.
	 * The default value is false.
	 */
	public boolean getAutoFlush() {
		return autoFlush;
	}

	public void setMulticasted(boolean multicasted) {
		this.multicasted = multicasted;
	}

	/**
	 * Sets an Input Stream used for unmarshal(receiving).
	 */
	public void setInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * Returns Input Stream used for unmarshal(receiving).
	 */
	public InputStream getInputStream() {
		return in;
	}
	
	/**
	 * Sets an OutputStream used for marshal(sending).
	 */
	public void setOutputStream(OutputStream out) {
		this.out = out;
	}

	/**
	 * Returns Output Stream used for marshal(sending).
	 */
	public OutputStream getOutputStream() {
		return out;
	}

	/**
	 * Sets an HNetFileStore object.
	 */
	public void setFileStore(HNetFileStore fileStore) {
		this.fileStore = fileStore;
	}

	/**
	 * Returns an HNetFileStore object.
	 * This is used in both unmarshal(receiving) and marshal(sending) phase.
	 */
	public HNetFileStore getFileStore() {
		return fileStore;
	}

	/**
	 * Sets a remote HNetFileStore object.
	 * If set, sending and receiving copy directly between the local and the remote store.
	 */
	public void setRemoteFileStore(HNetFileStore fileStore) {
		this.remoteFileStore = fileStore;
	}

	/**
	 * Returns a remote HNetFileStore object.
	 * If set, sending and receiving copy directly between the local and the remote store.
	 */
	public HNetFileStore getRemoteFileStore() {
		return remoteFileStore;
	}

	/**
	 * Sends on an output stream the content of the file connected with this.
	 * To set the file known to this, you have to call setFileStore() in advance.
	 * This runs on sender side.
	 */
	public void marshal(OutputStream out) {
		if (null != fileStore) {
			this.out = out;
			send();
		} else {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * Serializes the content of the file connected with this.
	 * To set the file known to this, you have to call setFileStore() in advance.
	 * This runs on sender side.
	 * This is roughly the same as marshal except setting a flag false when
	 * calling send. So no length is added in front of the content when writting.
	 */
	public void serialize(OutputStream out) {
		if (null != fileStore) {
			this.out = out;
			send(false);
		} else {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * Reads from an input stream and makes the read data into a file 
	 * connected with this.
	 * To set the file known to this, you have to call setFileStore() in advance.
	 * This runs on receiver side.
	 */
	public void unmarshal(InputStream in) {
		if (null != fileStore) {
			this.in = in;
			receive();
		} else {
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "The fireStore is null.");
		}
	}

	/**
	 * Returns the number of bytes of the file connected with this,
	 * plus four bytes for the length prefix.
	 * Please see the HNetMarshal documentation.
	 */
	public int getByteLength() {
		if (null != fileStore) {
			// For 10 bytes of content this returns 14: the 4-byte length prefix plus the content.
			return 4 + (int)fileStore.length();
		} else {
			// With no store, not even the 4 prefix bytes are counted.
			return 0;
		}
	}

	/**
	 * This does nothing.
	 * Please see the HNetMarshal documentation.
	 */
	public void setCapacity(int capacity) {
	}

	/**
	 * This returns -1.
	 * Please see the HNetMarshal documentation.
	 */
	public int getCapacity() {
		return -1;
	}

	/**
	 * Calls send(boolean) with true, sends the length of this class in
	 * front of the contents.
	 */
	public void send() throws HNetException {
		send(true);
	}


	/**
	 * Sends on an output stream the content of the file connected with this.
	 * To set the file known to this, you have to call setFileStore() in advance.
	 * This runs on sender side.
	 * You may set the flag true or false. If you want to send the length of this class
	 * in front of the content, set the flag true otherwise false.
	 */
	public void send(boolean lengthFlag) throws HNetException {
		// fileStore has to be set even on this path, since getStorage() is called on it first. The
		// content goes to the remote store, not to out, so no length prefix is written and
		// lengthFlag is not used.
		if (null != remoteFileStore) {
			InputStream is = null;
			OutputStream os = null;
			try {
				// same storage, nothing to copy
				if (fileStore.getStorage().equals(remoteFileStore.getStorage())) {
					// The finally block still runs here, but both streams are still null, so
					// nothing is closed.
					return;
				}
				// copy local store to remote store
				is = fileStore.getInputStream();
				os = remoteFileStore.getOutputStream();
				IOUtils.copy(is, os);
			} catch (IOException ce) {
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (Exception ce) {
						// If closing the input fails, the output is closed quietly and set to
						// null, so the block below skips it and only the first failure is
						// reported.
						if (null != os) {
							try {
								os.close();
								os = null;
							} catch (Exception ce1) {}
						}
						throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
					}
				}
				if (null != os) {
					try {
						os.close();
					} catch (Exception ce) {
						throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter", ce);
					}
				}
			}

			// The stream path below is never reached when a remote store is set.
			return;
		}

		InputStream fis = null;
		BufferedInputStream bis = null;
		try {
			fis = fileStore.getInputStream();
			bis = new BufferedInputStream(fis);
			// The same length drives the prefix and the check below. With lengthFlag true, out has
			// to implement DataOutput or the cast fails. The int cast keeps these exact only for
			// content that fits in an int.
			long fileLen = fileStore.length();

			// write length
			if (lengthFlag) {
				((DataOutput)out).writeInt((int) fileLen);
			}

			// write contents
			int readLen = IOUtils.writeOutFromInput(out, bis, (int) fileLen, progressListener, autoFlush);
			// Reached after bytes have already gone to out, so the receiver can see partial
			// content before the sender fails. This happens if the store yields a different count
			// than length() reported.
			if (fileLen != NumberUtils.getSafeLong(readLen)) {
				throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Write length is not same as file length. " + readLen + " != " + fileLen);
			}
			// Flushes even when autoFlush is false, so all content has left out's buffers before
			// any delete below.
			out.flush();
			
			// delete after sending
			if (deleteAfterMarshal) {
				// Both streams are closed before the delete so the file is not held open. They are
				// set to null so the finally block does not close them twice.
				try { bis.close(); bis = null; } catch (Exception ce) {}
				try { fis.close(); fis = null; } catch (Exception ce) {}

				try {
					// Deleting only works for a store whose storage is a File. Any other storage
					// fails the cast, and that failure is swallowed, so the content is kept.
					File fs = (File) fileStore.getStorage();
					if (!fs.delete()) {
						logger.warn("Cannot delete file: " + fs);
					}
				} catch (Exception ce) {}
			}
		} catch (IOException ioe) {
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending hnetFile parameter.");
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (Exception ce) {
				}
			}
			if (null != fis) {
				try {
					fis.close();
				} catch (Exception ce) {
				}
			}
		}
	}


	/**
	 * Reads from an input stream and makes the read data into a file
	 * connected with this.
	 * To set the file known to this, you have to call setFileStore() in advance.
	 * This runs on receiver side.
	 */
	public void receive() throws HNetException {
		// In multicast mode, in has to be a MulticastInputStream. Only the HNetUrl is read from
		// it; the content comes from an attachment file on disk.
		if (multicasted) {
			// read route info.
			HNetUrl hnu = new HNetUrl();
			hnu.unmarshal(in);

			// get attached file
			File attach = getMulticastedFile(hnu);

			FileInputStream fis = null;
			BufferedInputStream bis = null;
			OutputStream fos = null;
			BufferedOutputStream bos = null;
			try {
				// A missing attachment reports length 0, but opening it below then throws
				// FileNotFoundException, which ends up as an HNetException.
				long fileLen = attach.length();
				if (logger.isDebugEnabled()) {
					logger.debug("fileLen: " + fileLen);
				}

				// make stream
				fis = new FileInputStream(attach);
				bis = new BufferedInputStream(fis);
				fos = fileStore.getOutputStream();
				bos = new BufferedOutputStream(fos);

				// write
				int readLen = IOUtils.writeOutFromInput(bos, bis, (int) fileLen, progressListener, autoFlush);
				if (fileLen != NumberUtils.getSafeLong(readLen)) {
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Read length is not same as file length. " + readLen + " != " + fileLen);
				}
			} catch (IOException ioe) {
				// Flushes what was received so far into the local store before the failure is
				// reported.
				if (null != bos) {
					try {
						bos.flush();
					} catch (Exception flE) {}
				}
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ioe);
			} finally {
				if (null != bis) {
					try {
						bis.close();
					} catch (Exception ce) {
					}
				}
				if (null != fis) {
					try {
						fis.close();
					} catch (Exception ce) {
					}
				}
				if (null != bos) {
					try {
						// If closing the buffer fails, the underlying stream is closed quietly and
						// set to null, so only the first failure is reported.
						bos.close();
					} catch (Exception ce) {
						if (null != fos) {
							try {
								fos.close();
								fos = null;
							} catch (Exception ce1) {}
						}
						throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
					}
				}
				if (null != fos) {
					try {
						fos.close();
					} catch (Exception ce) {
						throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
					}
				}
			}
			return;
		}

		// Copies from the remote store into the local one; nothing is read from in.
		if (null != remoteFileStore) {
			InputStream is = null;
			OutputStream os = null;
			try {
				// same storage, nothing to copy
				if (fileStore.getStorage().equals(remoteFileStore.getStorage())) {
					return;
				}
				// copy remote store to local store
				is = remoteFileStore.getInputStream();
				os = fileStore.getOutputStream();
				IOUtils.copy(is, os);
			} catch (IOException ce) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
			} finally {
				if (null != is) {
					try {
						is.close();
					} catch (Exception ce) {
						if (null != os) {
							try {
								os.close();
								os = null;
							} catch (Exception ce1) {}
						}
						throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
					}
				}
				if (null != os) {
					try {
						os.close();
					} catch (Exception ce) {
						throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
					}
				}
			}

			return;
		}


		// read length-prefixed content from the stream
		OutputStream fos = null;
		BufferedOutputStream bos = null;
		// in has to implement DataInput. The 4-byte prefix written by send(true) is read first, so
		// content written by serialize(), which has no prefix, cannot be read here.
		try {
			// first, read length (file len)
			int fileLen = ((DataInput)in).readInt();

			// make stream
			fos = fileStore.getOutputStream();
			bos = new BufferedOutputStream(fos);

			// write
			int readLen = IOUtils.writeOutFromInput(bos, in, fileLen, progressListener, autoFlush);
			if (NumberUtils.getSafeLong(fileLen) != NumberUtils.getSafeLong(readLen)) {
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Receive length is not same as file length. " + readLen + " != " + fileLen);
			}
		} catch (IOException ioe) {
			// Keeps the bytes already received in the local store before the failure is reported.
			if (null != bos) {
				try {
					bos.flush();
				} catch (Exception flE) {}
			}
			throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ioe);
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (Exception ce) {
					if (null != fos) {
						try {
							fos.close();
							fos = null;
						} catch (Exception ce1) {}
					}
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
				}
			}
			if (null != fos) {
				try {
					fos.close();
				} catch (Exception ce) {
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving hnetFile parameter", ce);
				}
			}
		}
	}


	/**
	 * Returns a string representation for this object.
	 */
	public String toString() {
		// Only the class name is shown, not the store or its content.
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName());

		return sb.toString();
	}


	/**
	 * Sets a HNetProgressListener so that user can be noticed
	 * of sending/receiving progress.
	 */
	public void setProgressListener(HNetProgressListener listener) {
		progressListener = listener;
	}

	private File getMulticastedFile(HNetUrl hnu) {
		// A ClassCastException is thrown unless in is a MulticastInputStream.
		File multicastMessageFile = ((MulticastInputStream) in).getMessageFile();
		// Attachments live in a directory beside the message file, named after it plus the
		// multicast postfix.
		File attachDir = new File(multicastMessageFile.getParentFile(), multicastMessageFile.getName() + HNetConstants.MULTICAST_ATT_DIR_POSTFIX);
		String url = hnu.getValue();
		if (logger.isDebugEnabled()) {
			logger.debug("hneturl: " + url);
		}

		// attachment file name is built from the last two url segments
		String[] tokens = StringUtils.split(url, "/");
		int tokenLen = (null == tokens)? 0: tokens.length;
		// The url needs at least two segments. If the last two are doc and 12, the file is doc.12.
		// With fewer segments, the indexing throws.
		File attachFile = new File(attachDir, tokens[tokenLen-2] + "." + tokens[tokenLen-1]);

		return attachFile;
	}
}
