package com.hs.frmwk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The string, property, format, bit, log and archive utilities.
 */
public class UtilsTest {

	static File write(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	@Test
	public void stringUtilsSplitJoinAndReplace() {
		// "::" is the separator. The four colons in "a::::b" are two separators back to back,
		// which give an empty middle element.
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.split("a::::b", "::"));
		assertEquals("a;b", StringUtils.join(Arrays.asList(new String[] { "a", "b" }), ";"));
		assertEquals("a;b", StringUtils.join(new String[] { "a", "b" }, ";"));
		// An item that is not a number gives 0 instead of failing, so "x" becomes 0.
		assertArrayEquals(new int[] { 1, 0, 3 }, StringUtils.splitAsInteger("1,x,3", ","));
		assertEquals("x-y-z", StringUtils.replace("x.y.z", '.', '-'));
		assertEquals("x..y", StringUtils.replace("x.y", '.', ".."));
		assertEquals("a=b=c", StringUtils.replace("a<>b<>c", "<>", "="));
		// "4-6" expands to 4, 5, 6. The descending "3-2" expands to 2, 3, in ascending order. The
		// items keep their order in the list.
		assertArrayEquals(new int[] { 1, 4, 5, 6, 2, 3 }, StringUtils.parseNumberRange("1,4-6,3-2"));
	}

	@Test
	public void stringUtilsReplacesProperties() {
		Properties props = new Properties();
		props.setProperty("home", "/h");
		// A name with no property is left as written.
		assertEquals("/h/x ${none}", StringUtils.replaceByProperties("${home}/x ${none}", props));
		System.setProperty("utils.test.dir", "d");
		// Without a Properties argument, system properties are used. An unclosed "${" is left as
		// is.
		assertEquals("d/${utils.test", StringUtils.replaceByProperties("${utils.test.dir}/${utils.test"));
	}

	@Test
	public void stringUtilsSubbytesAndHtml() {
		assertEquals("bc", new String(StringUtils.subbytes("abcd", 1, 2, false)));
		// With the flag true, the result is one byte longer than asked for: three bytes for a
		// length of two.
		assertEquals(3, StringUtils.subbytes("abcd", 1, 2, true).length);
		assertEquals("a\uAC00", new String(StringUtils.subbytes("a\uAC00b", 0, 3, false)));
		assertEquals("&lt;a href=&quot;x&quot;&gt;&amp;", StringUtils.escapeHTML("<a href=\"x\">&"));
		// An entity the method does not know is left as written.
		assertEquals("<a>&x;", StringUtils.unescapeHTML("&lt;a&gt;&x;"));
	}

	@Test
	public void propUtilsReadsPlainAndEncodedFiles() throws Exception {
		File f = write(File.createTempFile("props", ".properties"), "n=5\nflag=true\nname=\uD55C\uAE00\n");
		PropUtils plain = new PropUtils(f.getPath());
		assertEquals(5, plain.getIntProperty("n"));
		// A missing key gives the default passed in.
		assertEquals(7, plain.getIntProperty("missing", 7));
		assertTrue(plain.getBooleanProperty("flag"));
		PropUtils utf8 = new PropUtils(f.getPath(), "UTF-8");
		assertEquals("\uD55C\uAE00", utf8.getProperty("name"));
		assertEquals(5L, utf8.getLongProperty("n"));
	}

	@Test
	public void printfFormatPadsAndParses() {
		PrintfFormat f = new PrintfFormat(String.class, 5);
		// A width of 5 pads shorter text on the left. Longer text is not cut.
		assertEquals("   ab", f.format("ab"));
		assertEquals("abcdef", f.format("abcdef"));
		// Leading spaces are skipped. The inner space is kept.
		assertEquals("x y", new PrintfFormat().parseObject("  x y", new java.text.ParsePosition(0)));
	}

	@Test
	public void bitUtilsCountsBitsFromTheTop() {
		// Bits are numbered from the most significant one, starting at 1. In an int, bit 1 is
		// 0x80000000 and bit 32 is 1. In a byte, bit 7 is 0x02.
		assertEquals(0x80000000, BitUtils.getMaskAsInteger(1));
		assertEquals(1, BitUtils.getMaskAsInteger(32));
		assertEquals(Long.MIN_VALUE, BitUtils.getMaskAsLong(1));
		assertEquals((short) 0x8000, BitUtils.getMaskAsShort(1));
		assertEquals((byte) 0x02, BitUtils.getMaskAsByte(7));
	}

	@Test
	public void log4jConfigUtilsLogsToAFile() throws Exception {
		File log = File.createTempFile("log", ".txt");
		Log4jConfigUtils.resetConfiguration();
		Log4jConfigUtils.configure("WARN", "%p %m%n", log.getPath(), false);
		Logger logger = Logger.getLogger(UtilsTest.class);
		// Below the WARN threshold, so nothing is written.
		logger.info("dropped");
		logger.warn("kept");
		// Resetting closes the file appender before the file is read.
		Log4jConfigUtils.resetConfiguration();
		// The pattern "%p %m%n" gives "WARN kept".
		assertEquals(Collections.singletonList("WARN kept"), Files.readAllLines(log.toPath()));
	}

	@Test
	public void archiveUtilsJarsAndExtractsADirectory() throws Exception {
		File base = Files.createTempDirectory("arc").toFile();
		write(new File(base, "a.txt"), "A");
		write(new File(base, "sub/b.txt"), "B");
		File jar = File.createTempFile("arc", ".jar");
		// Entry names are relative to the base directory and use "/" for the subdirectory.
		ArchiveUtils.archiveAllFiles(jar, base, true);
		List names = ArchiveUtils.getEntryNames(jar);
		// Sorted, because the order of the entries is not checked.
		Collections.sort(names);
		assertEquals(Arrays.asList(new String[] { "a.txt", "sub/b.txt" }), names);
		File out = Files.createTempDirectory("out").toFile();
		ArchiveUtils.extractAllFiles(jar, out);
		assertEquals("B", new String(Files.readAllBytes(new File(out, "sub/b.txt").toPath())));
		// a.txt was already extracted above. This extracts that one entry again into the same
		// directory.
		ArchiveUtils.extractFile(jar, "a.txt", out);
		assertEquals("A", new String(Files.readAllBytes(new File(out, "a.txt").toPath())));
	}

	@Test(expected = IOException.class)
	public void archiveUtilsRefusesAnEntryOutsideTheTarget() throws Exception {
		File jar = File.createTempFile("evil", ".jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar));
		// An entry named "../evil.txt" would land outside the target directory. Extraction must
		// throw an IOException for it.
		ArchiveUtils.archiveFile(jos, "../evil.txt", write(File.createTempFile("evil", ".txt"), "E"));
		jos.close();
		ArchiveUtils.extractAllFiles(jar, Files.createTempDirectory("out").toFile());
	}
}
