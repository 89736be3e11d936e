package com.hs.frmwk.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class PropUtils {
	private static Properties sysProps = null;
	private Properties props = null;
	
	/**
	 * Constructor
	 */
	public PropUtils() {
		// Default-constructed instances share the System properties object cached on first use.
		// Changes made through getProperties() therefore change system properties.
		if (null == PropUtils.sysProps) {
			PropUtils.sysProps = System.getProperties();
		}

		props = PropUtils.sysProps;
	}
	
	/**
	 * Constructor
	 *
	 * @param propPath the path of property file
	 */
	public PropUtils(String propPath) {
		this.setPropPath(propPath, null);
	}

	/**
	 * Constructor
	 *
	 * @param propPath the path of property file
	 * @param encoding the encoding of file
	 */
	public PropUtils(String propPath, String encoding) {
		this.setPropPath(propPath, encoding);
	}

	/**
	 * Sets the path of property configuration file.
	 *
	 * @param propPath the path of property file
	 */
	public void setPropPath(String propPath) {
		this.setPropPath(propPath, null);
	}

	/**
	 * Sets the path of property configuration file.
	 *
	 * @param propPath the path of property file
	 * @param encoding the encoding of file
	 */
	public void setPropPath(String propPath, String encoding) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		// Any failure, including a missing file, is ignored and leaves already loaded values in
		// place. Repeated calls merge, and later files override equal keys.
		try {
			// Only the path constructors get a fresh Properties here. On a default-constructed
			// instance, loading writes into the shared system properties.
			if (null == props) {
				props = new Properties();
			}
			String propRealPath = StringUtils.replaceByProperties(propPath);
			fis = new FileInputStream(propRealPath);
			// With an encoding, each line is split at its first '=' and both sides are trimmed.
			// Lines with no '=' or with '=' first are skipped. Comments, escapes, line
			// continuations and ':' separators are not recognised.
			if (null != encoding) {
				isr = new InputStreamReader(fis, encoding);
				br = new BufferedReader(isr);
				String line = br.readLine();
				while (null != line) {
					int offset = line.indexOf('=');
					if (offset > 0) {
						String name = line.substring(0, offset).trim();
						String value = line.substring(offset + 1).trim();
						props.setProperty(name, value);
					}
					line = br.readLine();
				}
			} else {
				// Without an encoding, Properties.load reads the stream as ISO-8859-1 with the
				// standard escape rules.
				bis = new BufferedInputStream(fis);
				props.load(bis);
			}
		} catch (Exception ignore) {
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (Exception ce) {
				}
			}
			if (null != isr) {
				try {
					isr.close();
				} catch (Exception ce) {
				}
			}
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
	 * Gets property value by given name.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public String getProperty(String name) {
		if (null == props) {
			return null;
		}
		return props.getProperty(name);
	}

	/**
	 * Gets property value by given name and default value.
	 * 
	 * @param name the property name.
	 * @param defaultValue the default value.
	 * @return the property value.
	 */
	public String getProperty(String name, String defaultValue) {
		if (null == props) {
			return defaultValue;
		}
		String value = props.getProperty(name);
		return (null == value ? defaultValue : value);
	}

	/**
	 * Gets property value of integer type by a given name.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public int getIntProperty(String name) {
		int value = 0;

		try {
			String v0 = this.getProperty(name);
			// A missing or unparsable value yields 0.
			value = Integer.parseInt(v0);
		} catch (Exception ignore) {
		}

		return value;
	}

	/**
	 * Gets property value of integer type by a given name and a default value.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public int getIntProperty(String name, int defaultValue) {
		int value = 0;

		try {
			String v0 = this.getProperty(name);
			if (null == v0) {
				value = defaultValue;
			} else {
				// A present but unparsable value also falls back to defaultValue.
				value = Integer.parseInt(v0);
			}
		} catch (Exception ignore) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Gets property value of long type by a given name.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public long getLongProperty(String name) {
		long value = 0;

		try {
			String v0 = this.getProperty(name);
			value = Long.parseLong(v0);
		} catch (Exception ignore) {
		}

		return value;
	}

	/**
	 * Gets property value of long type by a given name and a default value.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public long getLongProperty(String name, long defaultValue) {
		long value = 0;

		try {
			String v0 = this.getProperty(name);
			if (null == v0) {
				value = defaultValue;
			} else {
				value = Long.parseLong(v0);
			}
		} catch (Exception ignore) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Gets property value of boolean type by a given name.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public boolean getBooleanProperty(String name) {
		boolean value = false;

		try {
			String v0 = this.getProperty(name);
			// Only the exact lowercase strings "true" and "yes" count as true. "TRUE" or "1" give
			// false.
			value = "true".equals(v0) || "yes".equals(v0);
		} catch (Exception ignore) {
		}

		return value;
	}

	/**
	 * Gets property value of boolean type by a given name and a default value.
	 * 
	 * @param name the property name.
	 * @return the property value.
	 */
	public boolean getBooleanProperty(String name, boolean defaultValue) {
		boolean value = false;

		try {
			String v0 = this.getProperty(name);
			if (null == v0) {
				value = defaultValue;
			} else {
				// A present value other than "true" or "yes" gives false, not defaultValue.
				value = "true".equals(v0) || "yes".equals(v0);
			}
		} catch (Exception ignore) {
			value = defaultValue;
		}

		return value;
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties.
	 */
	public Properties getProperties() {
		return props;
	}
}
