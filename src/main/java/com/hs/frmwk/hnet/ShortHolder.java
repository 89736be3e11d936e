package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/** ShortHolder Class for HNetServer.
*/
public class ShortHolder implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ShortHolder.class);

	/** value */
	private short	value = 0;

	/** Constructor.
	*/
	public ShortHolder() {}

	/** Constructor.
	 * @param value short value
	*/
	public ShortHolder(short value) { this.value = value; }

	/** Method for setting short value of this parameter.
	* @param value short value
	*/
	public void setValue(short value) { this.value = value; }

	/** Method for retrieving number value of this parameter.
	* @return value
	*/
	public short getValue() { return value; }

	/** Method for marshalling this holder.
	 * @param out OutputStream
	 */
	public void marshal(OutputStream out)
	{
		// Always two bytes, matching getByteLength and the two bytes unmarshal requires.
		try { out.write(NumberUtils.toBase256Number(value, 2)); }
		catch (IOException e) { throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending short parameter", e); }
	}

	/** Method for un-marshalling this holder.
	 * @param in InputStream
	 */
	public void unmarshal(InputStream in)
	{
		try
		{
			byte[] bytes = new byte[2];
			// Fewer than two bytes fails with CANNOT_RECEIVE_PARAMS.
			int readLen = IOUtils.read(in, bytes, 0, 2);
			if (2 != readLen)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive short parameter.");
			// The cast keeps only the low 16 bits, so a decoded 65535 becomes -1.
			value = (short)NumberUtils.toDecimalNumber(bytes);
		}
		catch (IOException e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving short parameter", e); }
	}

	/** Method for returning byte length of this Holder
	 * @return int, 2.
	 */
	public int getByteLength() { return 2; }

	/** Method for fw compability. do nothing.
	 * @param capacity capacity
	 */
	public void setCapacity(int capacity) {}

	/** Method for fw compability. The capacity of a short is fixed.
	 * @return int, 2.
	 */
	public int getCapacity() { return 2; }

	/** Method for converting ShortHolder to string
	 * @return string representation of this class
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(" [").append(getValue()).append("]");
		return sb.toString();
	}
}
