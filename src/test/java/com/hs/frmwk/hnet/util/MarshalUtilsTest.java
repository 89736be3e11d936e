package com.hs.frmwk.hnet.util;

import static org.junit.Assert.assertEquals;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;

import org.junit.Test;

/**
 * The byte-array round trip the generated JWS code makes of HNetFile parameters.
 */
public class MarshalUtilsTest {
	@Test
	public void hnetFileGoesThroughByteArrays() {
		byte[] bytes = MarshalUtils.toByteArray(new HNetFile(new HNetFileStoreToInMemoryFile(new InMemoryFile("hello".getBytes()))));
		assertEquals(4 + 5, bytes.length);

		InMemoryFile received = new InMemoryFile();
		MarshalUtils.fromByteArray(new HNetFile(new HNetFileStoreToInMemoryFile(received)), bytes);
		assertEquals("hello", new String(received.toByteArray()));
	}
}
