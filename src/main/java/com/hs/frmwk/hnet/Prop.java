package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

/** Helper for HNet Transfer.
*/
public class Prop implements HNetMarshal
{
	/**
	 * Keys and values are Strings only. byteLength tracks the marshalled size as entries change.
	 */
	private HashMap map = null;
	/**
	 * This starts at 4 because the entry-count header is always written, even when the map is
	 * empty.
	 */
	private int byteLength = 4;

	/** Constructor */
	public Prop() {}

	/** Set a string value */
	public void set(String key, String value) 
	{
		if (null == map)
			map = new HashMap();
		// Each entry costs a 4-byte prefix plus key bytes plus another 4-byte prefix plus value
		// bytes. A new key adds the key part, and a replaced key first subtracts the old value.
		// For example, set("a","bc") on an empty Prop gives 4 + 5 + 6 = 15. Neither key nor value
		// may be null.
		String prev = (String)map.put(key, value);
		if (null != prev)
			byteLength -= (4 + prev.getBytes().length);
		else
			byteLength += (4 + key.getBytes().length);
		byteLength += (4 + value.getBytes().length);
	}

	/** Get a value */
	public String get(String key) 
	{ 
		if (null != map)
			return (String)map.get(key);
		else
			return null;
	}

	/** Get a value */
	public int getInt(String key) 
	{
		int val = 0;
		String val0 = get(key);
		// A missing or non-numeric value yields 0, the same as a stored "0".
		try { val = Integer.parseInt(val0); } catch (Exception e) {}
		return val;
	}

	/** Get a value */
	public long getLong(String key) 
	{ 
		long val = 0;
		String val0 = get(key);
		try { val = Long.parseLong(val0); } catch (Exception e) {}
		return val;
	}

	/** Get a value */
	public boolean getBoolean(String key) 
	{
		boolean val = false;
		String val0 = get(key);
		// Only "true" or "yes", in any case, give true; a missing key gives false.
		try { val = "true".equalsIgnoreCase(val0) || "yes".equalsIgnoreCase(val0); } catch (Exception e) {}
		return val;
	}


	/** Clear all properties. */
	public void clear() 
	{ 
		if (null != map)
			map.clear();
		// The map instance is kept and the size returns to just the count header.
		byteLength = 4;
	}

	/** Method for marshalling this holder.
	 * @param out OutputStream
	 */
	public void marshal(OutputStream out)
	{
		// The wire holds the entry count, then a key and value pair per entry. HashMap order is
		// unspecified, so the pair order may vary; unmarshal rebuilds a map, so order does not
		// matter.
		int size = (null == map ? 0 : map.size());
		MarshalUtils.marshal(out, size);
		if (null != map)
		{
			for (Iterator it = map.keySet().iterator() ; it.hasNext() ; )
			{
				String key = (String)it.next();
				String value = (String)map.get(key);
				new StringHolder(key).marshal(out);
				new StringHolder(value).marshal(out);
			}
		}
	}

	/** Method for converting properties to string
	 * @return string representation of this class
	 */
	public String toString() 
	{ 
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append(" {");
		boolean isFirst = true;
		if (null != map)
		{
			for (Iterator it = map.keySet().iterator() ; it.hasNext() ; )
			{
				String key = (String)it.next();
				String value = (String)map.get(key);
				if (!isFirst)
					sb.append(", ");
				else
					isFirst = false;
				sb.append(key);
				sb.append("=");
				sb.append(value);
			}
		}
		sb.append("}");
		return sb.toString();
	}

	/** Method for un-marshalling this holder.
	 * @param in InputStream
	 */
	public void unmarshal(InputStream in)
	{
		// Existing entries are replaced, not merged.
		if (null == map)
			map = new HashMap();
		else
			clear();
		int size = MarshalUtils.unmarshalInt(in);
		for (int i = 0 ; i != size ; i++)
		{
			StringHolder keyHolder = new StringHolder();
			StringHolder valueHolder = new StringHolder();
			// The key is read before the value, matching marshal. Each pair goes through set so
			// byteLength is rebuilt.
			keyHolder.unmarshal(in);
			valueHolder.unmarshal(in);
			set(keyHolder.getValue(), valueHolder.getValue());
		}
	}

	/** Method for returning byte length of this Holder
	 * @return int, byte length tracked while setting values.
	 */
	public int getByteLength() { return byteLength; }

	/** Method for fw compability. do nothing.
	 * @param capacity capacity
	 */
	public void setCapacity(int capacity) {}

	/** Method for fw compability. Prop has no capacity facility internally.
	 * @return int, -1(NoLimit).
	 */
	public int getCapacity() { return -1; }
}
