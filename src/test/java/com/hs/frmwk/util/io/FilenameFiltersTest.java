package com.hs.frmwk.util.io;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The filename filters that stop accepting after a number of matches.
 */
public class FilenameFiltersTest {

	@Test
	public void filtersMatchUpToTheirLimitUntilReset() throws Exception {
		File dir = Files.createTempDirectory("flt").toFile();
		String[] names = { "a.txt", "b.txt", "c.txt", "d.log" };
		for (int i = 0; i < names.length; i++) new File(dir, names[i]).createNewFile();

		// At most 2 matches.
		LimitedGlobFilenameFilter glob = new LimitedGlobFilenameFilter("*.txt", 0, 2);
		assertEquals(2, dir.listFiles((java.io.FilenameFilter) glob).length);
		// The match count carries over between listings, so a second listing gets nothing until
		// initialize() is called.
		assertEquals(0, dir.list(glob).length);
		glob.initialize();
		// A maximum of 0 means no limit: all three .txt files match.
		glob.setMaxMatchCount(0);
		assertEquals(3, dir.list(glob).length);

		assertEquals(1, dir.list(new LimitedPerl5FilenameFilter("^[ab]\\.txt$", 0, 1)).length);
		// Built without a limit, it accepts every match.
		assertEquals(2, dir.list(new LimitedPerl5FilenameFilter("^[ab]\\.txt$")).length);
		assertEquals(1, dir.list(new LimitedAwkFilenameFilter(".*log")).length);
	}
}
