package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/** ReturnCode Class for HNetServer.
*/
public class ReturnCode implements HNetMarshal
{
	static Logger logger = Logger.getLogger(ReturnCode.class);

	/**
	 * Success is sent as this fixed 5-byte pattern rather than as an encoded 0.
	 */
	private static final byte[] SUCCESS_CODE_BYTE_ARR = new byte[] {
		0x39, 0x39, 0x31, 0x30, (byte)0x00
	};

	/** Fault Action Option */
	public static final int FAULT_SKIP_NEXT_PARAMS            =  1;
	/** Fault Action Option */
	public static final int FAULT_SEND_NEXT_PARAMS            =  2;

	/** Success Code Number. */
	public static final int SUCCESS_SUCCESS                   =  0;
	/** Success Code Number. */
	public static final int SUCCESS_PROCCANCEL                =  1;

	/** DBMS Error Code Number. */
	public static final int DBMS_NO_DATA_FOUND                =  5;
	/** DBMS Error Code Number. */
	public static final int DBMS_BEGIN_TRANSACTION            =  6;
	/** DBMS Error Code Number. */
	public static final int DBMS_CLOSE_CONNECTION             =  7;
	/** DBMS Error Code Number. */
	public static final int DBMS_UPDATE_ERROR                 =  8;
	/** DBMS Error Code Number. */
	public static final int DBMS_SELECT_ERROR                 =  9;

	/** Failure Code Number. */
	public static final int FAILURE_FAILURE                   =  3000;
	public static final int UNKNOWN_FUNCTION_CODE             =  3001;

	/** FP System Error.*/
	public static final int HOMS_CANNOT_CREATE_FILE           = 1000; 
	public static final int HOMS_CANNOT_OPEN_FILE             = 1001; 

	/** DBMS Error Code Number. */
	public static final int HOMS_CANNOT_SEEK_DBF_FILE         = 1204; 
	public static final int HOMS_UNIQUE_KEY_ERROR             = 1213; 
	public static final int HOMS_INVALID_VALUE                = 1225; 

	/** HOMS Business Error.*/
	public static final int HOMS_ALREADY_GIANED               = 3208; 

	/** return code */
	private int	retCode = SUCCESS_SUCCESS;
	/** faultActionOption */
	private int faultActionOption = FAULT_SKIP_NEXT_PARAMS;


	/** Constructor.
	*/
	public ReturnCode() {}

	/** Constructor.
	 * @param retCode ReturnCode
	*/
	public ReturnCode(int retCode) { this.retCode = retCode; }

	/** Method for setting number value of HNServer return state to this parameter.
	* @param retCode number code
	*/
	public void setValue(int retCode) { this.retCode = retCode; }


	/**
	* Method for setting Fault Action Option of this class.
	* @param option retCode Option
	*/
	public void setFaultActionOption(int option) {this.faultActionOption = option; }

	/** Method for getting fault action option of this class.
	*/
	public int getFaultActionOption() { return faultActionOption; }

	/**
	* Method for set as Success.
	*/
	public void init() { setValue(ReturnCode.SUCCESS_SUCCESS); }

	/**
	* Method for set as Success or Failure according to flagSuccessFirst.
	*/
	public void init(boolean flagSuccessFirst) { setValue(flagSuccessFirst ? ReturnCode.SUCCESS_SUCCESS : ReturnCode.FAILURE_FAILURE); }

	/** Method for retrieving number value of this parameter.
	* @return returnCode
	*/
	public int getValue() { return retCode; }

	/** Method for retrieving whether this return code is SUCCESS or not.
	* @return returnCode == SUCCESS
	*/
	public boolean isSucceeded() { return retCode == ReturnCode.SUCCESS_SUCCESS; }

	/** Method for retrieving whether this return code is FAILURE or not.
	* @return returnCode != SUCCESS
	*/
	public boolean isFailed() { return retCode != ReturnCode.SUCCESS_SUCCESS; }

	/** Method for marshalling this holder.
	 * @param out OutputStream
	 */
	public void marshal(OutputStream out)
	{
		// Only retCode goes on the wire; faultActionOption stays local. Every code takes exactly
		// five bytes, matching getByteLength.
		try
		{
			if (SUCCESS_SUCCESS == retCode)
				out.write(SUCCESS_CODE_BYTE_ARR);
			else
			{
				byte[] bytes = new byte[5];
				System.arraycopy(NumberUtils.toBase256Number(retCode, 5), 0, bytes, 0, 5);
				out.write(bytes);
			}
			// Flushing here sends the code at once instead of leaving it in a buffer.
			out.flush();
		}
		catch (IOException e) { throw new HNetException(HNetException.CANNOT_SEND_PARAMS, "IOException during sending returnCode parameter", e); }
	}

	/** Method for un-marshalling this holder.
	 * @param in InputStream
	 */
	public void unmarshal(InputStream in)
	{
		byte[] bytes = new byte[] { 0, 0, 0, 0, 0 };
		try
		{
			int readLen = IOUtils.read(in, bytes, 0, 5);
			if (5 != readLen)
				throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "Cannot receive returnCode parameter.");
		}
		catch (IOException e) { throw new HNetException(HNetException.CANNOT_RECEIVE_PARAMS, "IOException during receiving returnCode parameter", e); }
		// A return code counts as success only if all five bytes match the success pattern. Any
		// differing byte makes all five be decoded as a number.
		retCode = SUCCESS_SUCCESS;
		for (int i = 0 ; i != 5 ; i++)
		{
			if (SUCCESS_CODE_BYTE_ARR[i] != bytes[i])
			{
				retCode = NumberUtils.toDecimalNumber(bytes);
				break;
			}
		}
	}

	/** Method for returning byte length of this Holder
	 * @return int, 5.
	 */
	public int getByteLength() { return 5; }

	/** Method for fw compability. do nothing.
	 * @param capacity capacity
	 */
	public void setCapacity(int capacity) {}

	/** Method for fw compability. ReturnCode has no capacity facility internally.
	 * @return int, -1(NoLimit).
	 */
	public int getCapacity() { return -1; }

	/** Method for converting ReturnCode to string
	 * @return string representation of this class
	*/
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(" [");
		// A failure code is shown as the characters of its 4-byte base-256 form, not as a decimal
		// number.
		if (SUCCESS_SUCCESS == retCode)
			sb.append(getValue());
		else
			sb.append(new String(NumberUtils.toBase256Number(retCode, 4)));
		sb.append(" ]");
		return sb.toString();
	}
}
