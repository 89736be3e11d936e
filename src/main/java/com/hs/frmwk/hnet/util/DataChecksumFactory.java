/*
 * Hands out DataChecksum objects of one class chosen at class load: Adler32DataChecksum unless a
 * system property names another class that the context class loader can find.
 */
package com.hs.frmwk.hnet.util;

public class DataChecksumFactory 
{
	private static String dataChecksumClassName = "com.hs.frmwk.hnet.util.Adler32DataChecksum";
	private static Class dataChecksumClazz = null;
	static
	{
		String tempClassName = System.getProperty("com.hs.frmwk.hnet.util.DataChecksumFactory.dataChecksumClassName");
		if(null != tempClassName)
		{
			setDataChecksumClassName(tempClassName);
		}
		// Reached when no property was set or its class failed to load, so the default name is
		// loaded instead.
		if(null == dataChecksumClazz && null != dataChecksumClassName)
		{
			try
			{
				dataChecksumClazz = Thread.currentThread().getContextClassLoader().loadClass(dataChecksumClassName);
			}
			catch(Exception e)
			{
			}
		}
	}
	/**
	 * Each call builds a new instance; if no class is loaded, or creation or the cast fails, an
	 * Adler32DataChecksum is returned, so the result is never null.
	 */
	public static DataChecksum getInstance()
	{
		DataChecksum dc = null;
		try
		{
			if(null != dataChecksumClazz)
			{
				dc = (DataChecksum)dataChecksumClazz.newInstance();
			}
		}
		catch(Exception e)
		{
		}
		if(null == dc)
		{
			dc = new Adler32DataChecksum();
		}
		return dc;
	}
	public static String getDataChecksumClassName()
	{
		return dataChecksumClassName;
	}
	/**
	 * The name is stored only after its class loads, so an unknown name leaves the earlier choice
	 * in place.
	 */
	public static void setDataChecksumClassName(String className)
	{
		try
		{
			dataChecksumClazz = Thread.currentThread().getContextClassLoader().loadClass(className);
			dataChecksumClassName = className;
		}
		catch(Exception e)
		{
		}
	}
}
