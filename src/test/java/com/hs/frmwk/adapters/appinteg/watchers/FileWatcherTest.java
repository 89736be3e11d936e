package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * FileWatcher: where a consumed file goes by the consumers' status, and the order and filter of its listing.
 */
public class FileWatcherTest {
	File root;
	FileWatcher watcher;
	/**
	 * The list is static and synchronized because the watcher thread adds to it while the test
	 * reads it.
	 */
	static List consumed = Collections.synchronizedList(new ArrayList());

	/** Returns the status written in the file (a digit). */
	public static class StatusFromContent implements Consumer {
		public void initialize() {
		}

		public int consume(ConsumeContext context, Object stuffs) {
			try {
				consumed.add(new File((String) stuffs).getName());
				// The file's content is the status. Unreadable or non-numeric content becomes a
				// RuntimeException.
				return Integer.parseInt(new String(Files.readAllBytes(new File((String) stuffs).toPath())).trim());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Always succeeds. */
	public static class Succeeds implements Consumer {
		public void initialize() {
		}

		public int consume(ConsumeContext context, Object stuffs) {
			return CONSUME_SUCCEEDED;
		}
	}

	/** Orders files (File or FastFile) by name. */
	public static class ByName implements Comparator {
		public int compare(Object o1, Object o2) {
			// toString is used so File and FastFile alike are compared by their last name part.
			return new File(o1.toString()).getName().compareTo(new File(o2.toString()).getName());
		}
	}

	@Before
	public void setUp() throws Exception {
		root = Files.createTempDirectory("filewatcher").toFile();
		consumed.clear();
		watcher = new FileWatcher();
		watcher.setWatchInterval(100);
		// With no pause between files, all of them are handled within the wait.
		watcher.setProcessInterval(0);
		watcher.setSuccessDir(new File(root, "ok").getPath());
		watcher.setFailureDir(new File(root, "failed").getPath());
		// Successes are kept, so the tests can look for them in "ok".
		watcher.setDeleteAfterSuccess(false);
	}

	@After
	public void tearDown() throws Exception {
		// Each test starts the watcher; stopping it here keeps it from outliving the temporary
		// root.
		watcher.stop();
	}

	File write(String dir, String name, String text) throws Exception {
		File d = new File(root, dir);
		d.mkdirs();
		File file = new File(d, name);
		FileWriter w = new FileWriter(file);
		w.write(text);
		w.close();
		return file;
	}

	void startAndWait(int count) throws Exception {
		watcher.start();
		// Waits up to 100 × 50 ms = 5 s. The extra 200 ms lets moves finish and catches surplus
		// consumes, since the count must be exact.
		for (int i = 0; i < 100 && consumed.size() < count; i++) {
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals(count, consumed.size());
	}

	boolean in(String dir, String name) {
		return new File(new File(root, dir), name).exists();
	}

	@Test
	public void statusOfAnyConsumerDecidesWhereTheFileGoes() throws Exception {
		// Each file's content is its own name's digit.
		int[] statuses = { 0, 1, 2, 3, 4, 5 };
		for (int i = 0; i < statuses.length; i++) {
			write("in", "s" + statuses[i], String.valueOf(statuses[i]));
		}
		watcher.setTarget(new File(root, "in").getPath());
		watcher.setWorkDir(new File(root, "work").getPath());
		// Succeeds runs after StatusFromContent, yet the file follows the first consumer's status.
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent(), new Succeeds() }));
		startAndWait(6);

		// Status 0 goes to ok, 1 to 3 go to failed, and 4 and 5 stay in the work dir.
		assertTrue(in("ok", "s0"));
		assertTrue(in("failed", "s1"));
		assertTrue(in("failed", "s2"));
		assertTrue(in("failed", "s3"));
		assertTrue(in("work", "s4"));
		assertTrue(in("work", "s5"));
		// Every file leaves the inbox, kept ones included, since they are moved to the work dir.
		assertEquals(0, new File(root, "in").list().length);
	}

	@Test
	public void filesAreDeletedWhenConfigured() throws Exception {
		write("in", "s0", "0");
		write("in", "s2", "2");
		watcher.setTarget(new File(root, "in").getPath());
		watcher.setDeleteAfterSuccess(true);
		watcher.setDeleteAfterFailure(true);
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent() }));
		startAndWait(2);

		// With both delete flags set, nothing lands in ok or failed.
		assertEquals(0, new File(root, "in").list().length);
		assertFalse(in("ok", "s0"));
		assertFalse(in("failed", "s2"));
	}

	@Test
	public void mergedDirsAreFilteredAndSortedByTheReversedComparator() throws Exception {
		write("in1", "a.txt", "0");
		write("in2", "b.txt", "0");
		write("in1", "c.txt", "0");
		write("in2", "d.skip", "0");
		// Targets are comma-separated directories.
		watcher.setTarget(new File(root, "in1").getPath() + "," + new File(root, "in2").getPath());
		watcher.setMultipleDirsWatchOption(FileWatcher.DIRS_SAME_PRIORITY);
		watcher.setUseFileNameFilter(true);
		watcher.setFileNameFilterType("glob");
		// The glob "*.txt" leaves d.skip where it is.
		watcher.setFileNameFilterRegex("*.txt");
		watcher.setFileComparatorClass(ByName.class.getName());
		watcher.setUseReverseComparator(true);
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent() }));
		startAndWait(3);

		// With the same priority, both dirs are merged and ordered by reversed name: c, b, a.
		assertEquals(Arrays.asList(new String[] { "c.txt", "b.txt", "a.txt" }), consumed);
		assertTrue(in("in2", "d.skip"));
	}

	@Test
	public void priorityDirsAreListedInTurnByTheFastFileSystem() throws Exception {
		write("low", "a", "0");
		write("high", "c", "0");
		write("high", "b", "0");
		// Without DIRS_SAME_PRIORITY, "high" is done first, with b before c by name, and "low"
		// after it.
		watcher.setTarget(new File(root, "high").getPath() + "," + new File(root, "low").getPath());
		watcher.setUseFastFileSystem(true);
		watcher.setFileComparatorClass(ByName.class.getName());
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent() }));
		startAndWait(3);

		assertEquals(Arrays.asList(new String[] { "b", "c", "a" }), consumed);
		assertTrue(in("ok", "a") && in("ok", "b") && in("ok", "c"));
	}

	@Test
	public void aFileThatCannotBeMovedOnIsKept() throws Exception {
		// A directory named s0 in ok stops s0 being moved there, so it must stay in the work dir
		// with its content intact.
		new File(root, "ok/s0").mkdirs();
		write("in", "s0", "0");
		watcher.setTarget(new File(root, "in").getPath());
		watcher.setWorkDir(new File(root, "work").getPath());
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent() }));
		startAndWait(1);

		assertEquals("0", new String(Files.readAllBytes(new File(root, "work/s0").toPath())));
	}

	/** A file left in the first dir (no work dir) waits for the next watch; the second dir is done. */
	void fileLeftInPlaceDoesNotHoldUpTheNextDir(boolean useFastFileSystem) throws Exception {
		// Status 5 with no work dir leaves s5 in "a"; s0 in "b" must still reach ok.
		write("a", "s5", "5");
		write("b", "s0", "0");
		watcher.setTarget(new File(root, "a").getPath() + "," + new File(root, "b").getPath());
		watcher.setUseFastFileSystem(useFastFileSystem);
		watcher.setProcessInterval(10);
		watcher.setConsumers(Arrays.asList(new Consumer[] { new StatusFromContent() }));
		watcher.start();
		try {
			for (int i = 0; i < 100 && !consumed.contains("s0"); i++) {
				Thread.sleep(50);
			}
			Thread.sleep(200);
			assertTrue(in("ok", "s0"));
			assertTrue(in("a", "s5"));
		} finally {
			// s5 is deleted so the watcher stops picking it up again, and the sleep lets it notice
			// before tearDown.
			new File(root, "a/s5").delete();
			Thread.sleep(200);
		}
	}

	@Test
	public void fileLeftInPlaceWaitsForTheNextWatch() throws Exception {
		fileLeftInPlaceDoesNotHoldUpTheNextDir(false);
	}

	@Test
	public void fileLeftInPlaceWaitsForTheNextWatchWithTheFastFileSystem() throws Exception {
		fileLeftInPlaceDoesNotHoldUpTheNextDir(true);
	}

	@Test
	public void aZeroIntervalLeavesTheWatcherStoppable() throws Exception {
		watcher.setName("files-zero");
		watcher.setTarget(new File(root, "in").getPath());
		watcher.setWatchInterval(0);
		watcher.setConsumers(new ArrayList());
		assertTrue(CronLikeWatcherTest.ends(watcher, 300));
	}
}
