package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/** Helper for HNet Transfer.
*/
public class ObjectHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ObjectHolder.class);

	/** Classes an object parameter may carry: the JDK's (java.*), the framework's (com.hs.*) and arrays of them; the rest is rejected. */
	public static final ObjectInputFilter CLASS_FILTER = ObjectInputFilter.Config.createFilter("java.**;com.hs.**;!*");

	private Object value = null;
	private int    valueByteLen = 0;
	private boolean useTemporaryFile = false;
	private File temporaryFile = null;
	private boolean serializedToFile = false;
	private boolean manualFileDeleteMode = false;
	private byte[] valueBytes = null;

	/** Constructor */
	public ObjectHolder() {}

	/** Constructor */
	public ObjectHolder(Object value) { this.value = value; }

	/** Reset the state of this object holder */
	public void clear() 
	{
		// Manual mode removes the file but keeps valueBytes; automatic mode drops the cached bytes
		// instead. Both modes reset value and its length.
		if (manualFileDeleteMode)
		{
			if (null != temporaryFile)
				temporaryFile.delete();
		}
		else
		{
			valueBytes = null;
		}
		valueByteLen = 0;
		value = null;
	}


	/** Set manual file delete mode.(default is automatic file delete mode)
	 * @param manualFileDeleteMode manual file delete mode.(default is automatic file delete mode)
	 */
	public void setManualFileDeleteMode(boolean manualFileDeleteMode) { this.manualFileDeleteMode = manualFileDeleteMode; }

	/** Get manual file delete mode
	 * @return Manual file delete mode
	 */
	public boolean getManualFileDeleteMode() { return manualFileDeleteMode; }

	/** Has no effect; objects are always held in memory.
	 * @param useTemporaryFile ignored
	 */
	public void setUseTemporaryFile(boolean useTemporaryFile) {}

	/** Get usage of a temporary file
	 * @return Usage of a temporary file
	 */
	public boolean getUseTemporaryFile() { return useTemporaryFile; }

	/** Set a file instance to hold serializable objects.(default is object holding in the memory)
	 * @param temporaryFile a file instance to hold serializable objects.(default is object holding in the memory)
	 */
	public void setTemporaryFile(File temporaryFile) 
	{
		// Switching to a different file deletes the old file from disk first. Passing the same
		// file keeps it, and passing null deletes the current one.
		if ((null != this.temporaryFile) && !this.temporaryFile.equals(temporaryFile))
		{
			this.temporaryFile.delete();
			this.temporaryFile = null;
		}
		this.temporaryFile = temporaryFile; 
	}

	/** Get a file instance to hold serializable objects
	 * @return Temporary file
	 */
	public File getTemporaryFile() { return temporaryFile; }

	/** Set a serializable objects.
	 * @param value Serializable object instance to hold between sender and sreceiver.
	 */
	public void setValue(Object value) 
	{ 
		// Dropping the cached bytes and the file flag makes the next marshal or getByteLength
		// serialize the new value.
		this.value = value; 
		this.valueBytes = null;
		this.valueByteLen = 0;
		this.serializedToFile = false;
	}

	/** Get a serializable objects.
	 * @return Serializable object to hold between sender and sreceiver.
	 */
	public Object getValue() { return value; }

	/** Method for marshalling this holder.
	 * @param out OutputStream
	 */
	public void marshal(OutputStream out)
	{
		// Every failure below, including the HNetExceptions thrown inside, ends up rewrapped by
		// the outer catch as CANNOT_SEND_PARAMS with the cause kept.
		try
		{
			if (useTemporaryFile)
			{
				if (!serializedToFile)
					storeValueFile();
				if (null == temporaryFile)
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot serialize object in object holder: " + value);
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				try
				{
					// The 4-byte length header must come before the body, since unmarshal reads
					// exactly four header bytes and then exactly that many body bytes.
					out.write(NumberUtils.toBase256Number(valueByteLen, 4));
					fis = new FileInputStream(temporaryFile);
					bis = new BufferedInputStream(fis);
					IOUtils.writeOutFromInput(out, bis, valueByteLen);
				}
				catch (IOException ioe) { 
					ioe.printStackTrace();
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot read object file: " + temporaryFile); }
				finally
				{
					if (null != bis)
						try { bis.close(); } catch (Exception ce) {}
					if (null != fis)
						try { fis.close(); } catch (Exception ce) {}
					// In automatic mode the file is deleted after every send attempt, whether it
					// succeeded or failed.
					if (!manualFileDeleteMode)
						temporaryFile.delete();
				}
			}
			else
			{
				// The bytes are serialized once and reused by later marshal calls until setValue
				// clears them. out must implement DataOutput; writeInt emits the same 4-byte
				// header that unmarshal reads with readInt.
				if (null == valueBytes)
					storeValueBytes();
				if (null == valueBytes)
					throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot serialize object in object holder: " + value);
				((DataOutput)out).writeInt(valueByteLen);
				out.write(valueBytes, 0, valueByteLen);
			}
		}
		catch (Exception e) { 
			e.printStackTrace();
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Cannot send object parameter.", e); }
	}

	/** Method for un-marshalling this holder.
	 * @param in InputStream
	 */
	public void unmarshal(InputStream in)
	{
		if (useTemporaryFile)
		{
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;
			FileInputStream fis = null;
			BufferedInputStream bis = null;
			ObjectInputStream ois = null;

			try
			{
				byte[] lenBytes = new byte[4];
				// Fewer than four header bytes fails with CANNOT_RECEIVE_PARAMS, reporting the
				// count actually read.
				int readLen = IOUtils.read(in, lenBytes, 0, 4);
				if (4 != readLen)
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter.[Header Read Error]-[readLen]-[" + readLen + "]");
				valueByteLen = NumberUtils.toDecimalNumber(lenBytes);
				fos = new FileOutputStream(temporaryFile);
				bos = new BufferedOutputStream(fos);
				readLen = IOUtils.writeOutFromInput(bos, in, valueByteLen);
				if (readLen != valueByteLen)
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter.[Data Stream Read Error]-[readLen]-[" + readLen + "]");
				// The writer is closed before the file is reopened for reading, so buffered bytes
				// have reached the file first.
				bos.flush();
				bos.close();
				bos = null;
				fos.close();
				fos = null;
				fis = new FileInputStream(temporaryFile);
				bis = new BufferedInputStream(fis);
				ois = new ObjectInputStream(bis);
				// The filter must be set before readObject so that every class in the stream is
				// checked.
				ois.setObjectInputFilter(CLASS_FILTER);
				value = ois.readObject();
				ois.close();
				ois = null;
				bis.close();
				bis = null;
				fis.close();
				fis = null;
			}
			catch (ClassNotFoundException e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot cast object parameter.", e); }
			catch (IOException e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter.", e); }
			catch (Exception e) { e.printStackTrace(); }
			finally
			{
				if (null != ois)
					try { ois.close(); } catch (Exception ce) {}
				if (null != bis)
					try { bis.close(); } catch (Exception ce) {}
				if (null != fis)
					try { fis.close(); } catch (Exception ce) {}
				if (null != bos)
					try { bos.close(); } catch (Exception ce) {}
				if (null != fos)
					try { fos.close(); } catch (Exception ce) {}
				// In automatic mode the received file is deleted once the value has been read.
				if (!manualFileDeleteMode)
						temporaryFile.delete();
			}
		}
		else
		{
			ByteArrayOutputStream baos = null;	
			ByteArrayInputStream bais = null;
			ObjectInputStream ois = null;
			try
			{
				// in must implement DataInput. A negative length makes the ByteArrayOutputStream
				// constructor throw IllegalArgumentException, which none of these catches handle.
				valueByteLen = ((DataInput)in).readInt();
				baos = new ByteArrayOutputStream(valueByteLen);
				int readLen = IOUtils.writeOutFromInput(baos, in, valueByteLen);
				if (readLen != valueByteLen)
					throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive object parameter.[Data Stream Read Error]-[readLen]-[" + readLen + "]");
				baos.flush();
				bais = new ByteArrayInputStream(baos.toByteArray());
				ois = new ObjectInputStream(bais);
				// A class rejected by the filter makes readObject throw InvalidClassException, an
				// IOException, which is reported as CANNOT_RECEIVE_PARAMS.
				ois.setObjectInputFilter(CLASS_FILTER);
				value = ois.readObject();
			}
			catch (ClassNotFoundException e) 
			{
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, 
					"Cannot cast object parameter.", e); 
			}
			catch (IOException e) 
			{
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, 
					"Cannot receive object parameter.[IOException]", e); 
			}
			finally
			{
				if (null != ois)
					try { ois.reset(); ois.close(); } catch (Exception ce) {}
				if (null != bais)
					try { bais.close(); } catch (Exception ce) {}
				if (null != baos)
					try { baos.close(); } catch (Exception ce) {}
			}
		}
	}

	/** Method for returning byte length of this Holder.
	 * Serializes the value first if that has not been done yet.
	 * @return int, byte length of the serialized value plus its 4-byte length header.
	 */
	public int getByteLength()
	{
		if (!useTemporaryFile)
		{
			if (null == valueBytes)
				try { storeValueBytes(); } catch (Exception e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot convert object to byte array.", e); }
		}
		else
		{
			if (!serializedToFile)
				try { storeValueFile(); } catch (Exception e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot convert object to file.", e); }
		}
		// The 4-byte header plus the body, matching what marshal writes. For example, a 120-byte
		// serialized value gives 124.
		return 4 + valueByteLen; 
	}

	/** Method for fw compability. do nothing.
	 * @param capacity capacity
	 */
	public void setCapacity(int capacity) {}

	/** Method for fw compability. ObjectHolder has no capacity facility internally.
	 * @return int, -1(NoLimit).
	 */
	public int getCapacity() { return -1; }

	/**
	 * Serializes value into memory; a null value still serializes, to a null marker.
	 */
	private void storeValueBytes() throws Exception
	{
		ByteArrayOutputStream baos = null;	
		ObjectOutputStream oos = null;

		try
		{
			baos = new ByteArrayOutputStream(4096);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(value);
			// ObjectOutputStream buffers block data, so it must be flushed before toByteArray or
			// the bytes would be cut short.
			oos.flush();
			valueBytes = baos.toByteArray();
			valueByteLen = valueBytes.length;
		}
		catch (Exception e) { throw e; }
		finally
		{
			if (null != oos)
				try { oos.close(); } catch (Exception ce) {}
			if (null != baos)
				try { baos.close(); } catch (Exception ce) {}
		}
	}

	private void storeValueFile() throws Exception
	{
		if (null == temporaryFile)
			throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "Temporary file has to be set before saving.");
		
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;

		try
		{
			fos = new FileOutputStream(temporaryFile);
			bos = new BufferedOutputStream(fos);
			oos = new ObjectOutputStream(bos);
			oos.writeObject(value);
			oos.flush();
			// This flag is set only after writeObject and flush succeed.
			serializedToFile = true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if (null != oos)
				try { oos.close(); } catch (Exception ce) {}
			if (null != bos)
				try { bos.close(); } catch (Exception ce) {}
			if (null != fos)
				try { fos.close(); } catch (Exception ce) {}

			// The length is read from the file after the streams are closed, so it counts every
			// flushed byte.
			if (temporaryFile.isFile())
				valueByteLen = (int)temporaryFile.length();
		}
	}
}
