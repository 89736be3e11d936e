package com.hs.frmwk.hnet.transport;

/**
 * The same multicast spooling through the plain file system transport (HNetFileConnection).
 */
public class MulticastFsSpoolTest extends MulticastSpoolTest {
	static {
		System.setProperty(DefaultHNetTransportFactory.class.getName() + ".useFastFileSystem", "false");
	}
}
