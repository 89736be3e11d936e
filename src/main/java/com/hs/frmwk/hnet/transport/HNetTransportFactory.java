/*
 * Abstract factory for HNetTransport with one cached instance for the whole process. getFactory
 * picks the class named by a system property, loaded through this class's class loader. It falls
 * back to DefaultHNetTransportFactory when the property is absent, the class is missing or
 * instantiation fails. Subclasses supply three getTransport overloads; the default factory's
 * single-argument overload uses the constants below.
 */
package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hrmi.ConnectionSource;

public abstract class HNetTransportFactory {
	public static final int DEF_RETRY_COUNT = 1;
	/**
	 * 3,600,000 ms, which the default factory passes to setSoTimeout for plain TCP sockets.
	 */
	public static final int DEF_SO_TIMEOUT = 60 * 60 * 1000; //60 min.
	public static final long DEF_RETRY_WAIT = 1000; //1 sec.
	
	private static Class defaultFactoryClass = null;
	private static HNetTransportFactory defaultFactory = null;
	
	public static HNetTransportFactory getFactory() {
		// Once an instance exists it is reused, and the property is never read again.
		if (null != defaultFactory) return defaultFactory;
		
		if (null == defaultFactoryClass) {
			String factoryClassName = System.getProperty("com.hs.frmwk.hnet.transport.HNetTransportFactory");
			if (null != factoryClassName) {
				try {
					defaultFactoryClass = HNetTransportFactory.class.getClassLoader().loadClass(factoryClassName);
				} catch (ClassNotFoundException nde) {
					//if error, use default factory
				}
			}
			
			if (null == defaultFactoryClass) {
				defaultFactoryClass = DefaultHNetTransportFactory.class;
			}
		}
		
		try {
			// newInstance needs an accessible no-argument constructor; any failure, including a
			// class of the wrong type, falls back to the default factory.
			defaultFactory = (HNetTransportFactory)defaultFactoryClass.newInstance();
		} catch (Exception e) {
			//it must work => use hard-coded default factory
			defaultFactory = new DefaultHNetTransportFactory();
		}
		
		return defaultFactory;
	}
	
	public abstract HNetTransport getTransport();
	public abstract HNetTransport getTransport(ConnectionSource cs);
	public abstract HNetTransport getTransport(ConnectionSource cs, int retryCount, int soTimeout, long retryWait);
}
