package com.hs.frmwk.adapters.appinteg.watchers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.Watcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.junit.Test;

/**
 * The cron line matching of CronLikeWatcher.
 */
public class CronLikeWatcherTest {

	static boolean matches(String line, Calendar when) {
		// CronLikeTabItem is an inner class and needs an enclosing watcher.
		return new CronLikeWatcher().new CronLikeTabItem(line).isNowTheTime(when);
	}

	static Calendar at(int year, int month, int day, int hour, int minute) {
		// Calendar months count from 0, so month is taken here as 1 to 12.
		return new GregorianCalendar(year, month - 1, day, hour, minute);
	}

	@Test
	public void dayOfWeekCountsSundayAsZeroOrSeven() {
		// 2024-06-02 is a Sunday and 2024-06-03 is a Monday.
		Calendar sunday = at(2024, 6, 2, 9, 0);
		Calendar monday = at(2024, 6, 3, 9, 0);
		assertTrue(matches("0 9 * * 0", sunday));
		assertTrue(matches("0 9 * * 7", sunday));
		assertFalse(matches("0 9 * * 1", sunday));
		assertTrue(matches("0 9 * * 1", monday));
		assertTrue(matches("0 9 * * 1,3,5", monday));
	}

	@Test
	public void minuteHourDayAndMonthFieldsMustAllMatch() {
		assertTrue(matches("5,35 10 24 12 *", at(2024, 12, 24, 10, 35)));
		assertFalse(matches("5,35 10 24 12 *", at(2024, 12, 24, 10, 36)));
		assertFalse(matches("5,35 10 24 12 *", at(2024, 12, 24, 11, 35)));
		assertFalse(matches("5,35 10 24 12 *", at(2024, 11, 24, 10, 35)));
		assertFalse(matches("5,35 10 24 12 *", at(2024, 12, 25, 10, 35)));
		// 2024 is a leap year, so February 29 exists.
		assertTrue(matches("* * * * *", at(2024, 2, 29, 23, 59)));
	}

	@Test
	public void aMinuteFiresOnceOnlyWhenCommitted() {
		CronLikeWatcher.CronLikeTabItem item = new CronLikeWatcher().new CronLikeTabItem("* * * * *");
		Calendar now = at(2024, 6, 3, 9, 0);
		assertTrue(item.isNowTheTime(now));
		// Checking does not use up the minute; only commitStamp marks it as fired.
		assertTrue(item.isNowTheTime(now));
		item.commitStamp();
		assertFalse(item.isNowTheTime(now));
		// The next minute matches again after a commit.
		assertTrue(item.isNowTheTime(at(2024, 6, 3, 9, 1)));
	}

	@Test
	public void aFailedConsumerRunsAgainThoughTheLastOneSucceeded() throws Exception {
		final int[] calls = { 0 };
		Consumer failsOnce = new Consumer() {
			public void initialize() {
			}

			public int consume(ConsumeContext context, Object stuffs) {
				// The first call fails and every later call succeeds.
				return 1 == ++calls[0] ? CONSUME_ERROR_KEEP : CONSUME_SUCCEEDED;
			}
		};
		CronLikeWatcher watcher = new CronLikeWatcher();
		watcher.setCronLikeTab("* * * * *");
		watcher.setWatchInterval(100);
		watcher.setConsumers(Arrays.asList(new Consumer[] { failsOnce, new FileWatcherTest.Succeeds() }));
		watcher.start();
		Thread.sleep(500);
		watcher.stop();
		// At least two calls within 500 ms at a 100 ms interval shows the failed minute was not
		// committed.
		assertTrue(calls[0] >= 2);
	}

	@Test
	public void aZeroIntervalLeavesTheWatcherStoppable() throws Exception {
		CronLikeWatcher watcher = new CronLikeWatcher();
		watcher.setName("cron-zero");
		watcher.setCronLikeTab("* * * * *");
		watcher.setWatchInterval(100);
		watcher.setWatchInterval(0);
		watcher.setConsumers(new ArrayList());
		assertTrue(ends(watcher, 300));
	}

	/** Starts the watcher and stops it millis later; whether its thread, named as the watcher, ends within millis. */
	public static boolean ends(Watcher watcher, long millis) throws Exception {
		watcher.start();
		Thread.sleep(millis);
		watcher.stop();
		// The second sleep gives the thread time to end after stop.
		Thread.sleep(millis);
		Iterator it = Thread.getAllStackTraces().keySet().iterator();
		while (it.hasNext()) {
			// Threads are matched by the watcher's name, so each test uses its own name
			// ("cron-zero", "files-zero", "queue-zero").
			if (watcher.getName().equals(((Thread) it.next()).getName())) {
				return false;
			}
		}
		return true;
	}
}
