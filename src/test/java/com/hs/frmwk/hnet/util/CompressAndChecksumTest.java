package com.hs.frmwk.hnet.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import org.junit.Test;

/**
 * gzip and HC20 file compression in place, and the data checksums of files.
 */
public class CompressAndChecksumTest {

	static File data() throws Exception {
		File f = File.createTempFile("data", ".bin");
		f.deleteOnExit();
		FileOutputStream fos = new FileOutputStream(f);
		// 3000 repetitive lines, so both gzip and HC20 output are smaller than the input.
		for (int i = 0; i < 3000; i++) fos.write(("line " + i + "\n").getBytes());
		fos.close();
		return f;
	}

	@Test
	public void gzipAndHc20RoundTripInPlace() throws Exception {
		File f = data();
		byte[] plain = Files.readAllBytes(f.toPath());
		FileUtils.compressToGZIPFile(f);
		assertTrue(f.length() < plain.length);
		FileUtils.uncompressFromGZIPFile(f);
		assertArrayEquals(plain, Files.readAllBytes(f.toPath()));

		FileUtils.compressToHC20File(f);
		assertTrue(FileUtils.startsWith(f, "HC20".getBytes()));
		assertTrue(f.length() < plain.length);
		assertEquals("line 0\nline 1\n", new String(FileUtils.uncompressFromHC20File(f, 14)));
		FileUtils.uncompressFromHC20File(f);
		assertFalse(FileUtils.startsWith(f, "HC20".getBytes()));
		assertArrayEquals(plain, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void checksumsOfAFileAndItsParts() throws Exception {
		File f = data();
		byte[] plain = Files.readAllBytes(f.toPath());
		DataChecksum dc = DataChecksumFactory.getInstance();
		assertTrue(dc instanceof Adler32DataChecksum);
		dc.update(f);
		Adler32 adler = new Adler32();
		adler.update(plain);
		assertEquals(adler.getValue(), dc.getValue());

		DataChecksum crc = new CRC32DataChecksum();
		// Bytes 100 to 149 only, checked against a CRC32 of the same slice.
		crc.update(f, 100, 50);
		CRC32 expected = new CRC32();
		expected.update(plain, 100, 50);
		assertEquals(expected.getValue(), crc.getValue());

		DataChecksumFactory.setDataChecksumClassName(CRC32DataChecksum.class.getName());
		try {
			assertTrue(DataChecksumFactory.getInstance() instanceof CRC32DataChecksum);
		} finally {
			DataChecksumFactory.setDataChecksumClassName(Adler32DataChecksum.class.getName());
		}
	}
}
