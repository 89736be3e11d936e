package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * The CronLike watcher is the Watcher that does consume at some specified time
 *
 * The CronLike watcher is configured by a CronLikeTabItem which
 * has a structure similar to a crontab item, i.e. it contains five
 * space-separated parts and each part can be either a number,
 * * (that means every value matches) or a comma-separated list of numbers.
 *
 * The configuration structure looks like this:
 *
 * <pre>
 * <watcher name="W1" class="com.hs.frmwk.adapters.appinteg.watchers.CronLikeWatcher">
 *     <param name="watchInterval" value="30000" />
 *     <param name="cronLikeTab" value="0 9,11,21 * * *" />
 *     <consumer class="...">
 *         ...
 *     </consumer>
 * </watcher>
 * </pre>
 *
 * Parameters:
 *    - 'watchInterval' - the is the interval in millisecond that will be used as
 *                 interval for waiting for new check (at most 60000).
 *    - 'cronLikeTab' - the item that describes time conditions for
 *                 triggering consumers.
 *                <BR>The item contains 5 parts that can describe the time
 *                values accordingly: <BR>
 *                minutes, hours, day of month, month of year, day of week.
 *                <TABLE BORDER="1">
 *                <TR><TH>When for</TH><TD>Values</TD><TD>Comment</TD></TR>
 *                <TR><TH>Minutes</TH><TD>0-59 <BR>Taken modulo 60</TD><TD>Numbers or *</TD></TR>
 *                <TR><TH>Hours</TH><TD>0-23 <BR>Taken modulo 24</TD><TD>Numbers or *</TD></TR>
 *                <TR><TH>Day of month</TH><TD>1-31</TD><TD>Numbers or *</TD></TR>
 *                <TR><TH>Month of year</TH><TD>1-12<BR>Compared against 0 to 11</TD><TD>Numbers or *</TD></TR>
 *                <TR><TH>Day of week</TH><TD>Taken modulo 7 and compared against Calendar.DAY_OF_WEEK</TD><TD>Numbers or *</TD></TR>
 *                </TABLE>
 *
 */
public class CronLikeWatcher implements Watcher {

  static Logger logger = Logger.getLogger(CronLikeWatcher.class);

  private String name = "CronLikeWatcher";

  private List consumers = null;
  private MainJob mainJob = null;
  private long watchInterval = 5000L;
  private String cronLikeTab = null;

  private CronLikeTabItem cronLikeTabItem = null;
  /**
   * Set the list of consumers that will be used to consume events notified by this watcher
   * after notification
   *
   * @param consumers - the list of consumers
   */
  public void setConsumers(List consumers) {
    this.consumers = consumers;
  }

  /**
   * Get the list of consumers that will be used to consume events notified by this watcher
   * after notification
   *
   */
  public List getConsumers() {
    return consumers;
  }

  /**
   * Set the name of the watcher
   *
   * @param name - the name can be used as short type description
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the watcher's name
   *
   */
  public String getName() {
    return name;
  }


  /**
   * Set the watch interval to be used as interval between checks
   * whether it's time for consumer's to be called.
   *
   * @param millis - the interval in milisecond, limited to 60000. Default value is 5000 (5 seconds);
   * 0 leaves the interval as it is
   */
  public void setWatchInterval(long millis) {
    // Capped at one minute because triggers are matched per minute, and a longer wait could skip a
    // whole matching minute. Negative values use their absolute value, e.g. -30000 gives 30000.
    if(Math.abs(millis) > 60000) {
      if(logger.isEnabledFor(Priority.WARN))
        logger.warn("The minimum of interval is 60000! The interval was set by 60000.");
      watchInterval = 60000;
    } else if(0 != millis) {
      watchInterval = Math.abs(millis);
    }
  }

  /**
   * Get the watch interval, to be used as interval between checks
   * whether it's time for consumer's to be called.
   */
  public long getWatchInterval() {
    return watchInterval;
  }

  /**
   * Set the item describing when consumers would be triggered.
   * This parameter has a structure similar to a crontab line, e.g.
   * <pre>
   * <param name="cronLikeTab" value="0 9,11,21 * * *" />
   * </pre>
   * @param m - the item
   */
  public void setCronLikeTab(String m) {
    cronLikeTab = m;
  }

  /**
   * Get the item describing when consumers would be triggered
   */
  public String getCronLikeTab() {
    return cronLikeTab;
  }

  /**
   * Start the watcher.
   */
  public void start() throws AppIntegrationException{
    cronLikeTabItem = new CronLikeTabItem(cronLikeTab);

    mainJob = new MainJob(this);

    String jobThreadName = null;
    if("CronLikeWatcher".equals(this.name)) {
      // The tab's hash is appended so that threads of several unnamed watchers get different
      // names. A null tab is hashed as "null".
      jobThreadName = this.name + ("" + cronLikeTab).hashCode();
    } else {
      jobThreadName = this.name;
    }
    ManagedThread jobThread = new ManagedThread(mainJob, jobThreadName);
    jobThread.start();
  }

  /**
   * Stop the watcher.
   */
  public void stop() throws AppIntegrationException{
    // The loop sees the flag only after the current wait ends, so the thread may keep running for
    // up to watchInterval.
    mainJob.stop();
  }

  // *****************************************************************************
  // The inner classes
  class MainJob implements Runnable {

    private boolean stopRequested = false;
    private ConsumeContext consumeContext = null;

    public MainJob(Watcher watcher) {
      consumeContext = new DefaultConsumeContext();
      consumeContext.set("watcher", watcher);
    }

    public void stop() {
      this.stopRequested = true;
    }

    public void run() {
      while(!stopRequested) {
        Calendar now = Calendar.getInstance();
        if(cronLikeTabItem.isNowTheTime(now)) {
          // The consumers receive the Calendar of this check as their stuffs.
          int sc = triggerConsumers(now);
          // The stamp is committed only when no consumer set the CONSUME_ERROR_KEEP bit. Otherwise
          // the minute stays open, and the consumers are triggered again on the next check within
          // that same minute.
          if(Consumer.CONSUME_ERROR_KEEP != (Consumer.CONSUME_ERROR_KEEP & sc))
            cronLikeTabItem.commitStamp();
        }
        synchronized(this) {
          try {
            // Interrupts are ignored; only the stop flag ends the loop.
            wait(watchInterval);
          } catch(InterruptedException ie) {
          }
        }
      }
    }

    private int triggerConsumers(Object stuffs) {
      int sc = Consumer.CONSUME_SUCCEEDED;
      for(Iterator it = consumers.iterator(); it.hasNext(); ) {
        Consumer consumer = (Consumer)it.next();
        try {
          // Return codes are combined as bit flags. A consumer that throws counts as
          // CONSUME_ERROR_KEEP, and the later consumers still run.
          sc |= consumer.consume(consumeContext, stuffs);
        } catch(Exception e) {
          sc |= Consumer.CONSUME_ERROR_KEEP;
          if(logger.isDebugEnabled()) {
            logger.warn("Error during consuming: " + e.getMessage(), e);
          } else {
            if(logger.isEnabledFor(Priority.WARN))
              logger.warn("Error during consuming: " + e.getMessage());
          }
        } finally {
          try{
            // Releases disposables after each consumer. If the current thread is not a
            // ManagedThread, the cast fails and the failure is ignored.
            ManagedThread t = (ManagedThread)Thread.currentThread();
            t.releaseDisposables();
          } catch(Throwable th) {
          }
        }
      }
      return sc;
    }
  }

  class CronLikeTabItem {
    private final static int IGNORED_VALUE = -1;
    private int minutes[];
    private int hours[];
    private int dayOfMonths[];
    private int monthOfYears[];
    private int dayOfWeeks[];

    /**
     * Both hold minute stamps from isNowTheTime. preparedLastStamp keeps the latest match until
     * commitStamp copies it to lastStamp.
     */
    private long preparedLastStamp = 0;
    private long lastStamp = 0;

    public CronLikeTabItem() {
    }

    public CronLikeTabItem(String line) {
      this.setLine(line);
    }

    /**
     * Requires setLine to have filled all five arrays, so the line needs at least five parts. A
     * field matches if any entry is IGNORED_VALUE or equals the current value, and all five fields
     * must match.
     */
    public boolean isNowTheTime(Calendar now) {
      // Whole minutes since the epoch, e.g. 150000 ms gives 2. lastStamp uses the same unit, so
      // there is at most one committed trigger per minute.
      long tim = now.getTime().getTime()/(60 * 1000);
      if(tim == lastStamp) {
        return false;
      }
      boolean isTime = false;
      boolean mi = false, h = false, dm = false, my = false, dw = false;

      int curMinute = now.get(Calendar.MINUTE);
      int curHour = now.get(Calendar.HOUR_OF_DAY);
      int curDayOfMonth = now.get(Calendar.DAY_OF_MONTH);
      // Calendar.MONTH is zero-based (January is 0), which is why setLine shifts month entries
      // down by one.
      int curMonthOfYear = now.get(Calendar.MONTH);
      // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, so this gives 0 for Sunday through 6 for
      // Saturday, matching day-of-week entries taken % 7.
      int curDayOfWeek = now.get(Calendar.DAY_OF_WEEK) - 1;

      for(int i = 0; i < minutes.length; i++) {
        if(IGNORED_VALUE == minutes[i]) {
          mi = true;
          break;
        } else if(curMinute == minutes[i]) {
          mi = true;
          break;
        }
      }

      for(int i = 0; i < hours.length; i++) {
        if(IGNORED_VALUE == hours[i]) {
          h = true;
          break;
        } else if(curHour == hours[i]) {
          h = true;
          break;
        }
      }

      for(int i = 0; i < dayOfMonths.length; i++) {
        if(IGNORED_VALUE == dayOfMonths[i]) {
          dm = true;
          break;
        } else if(curDayOfMonth == dayOfMonths[i]) {
          dm = true;
          break;
        }
      }

      for(int i = 0; i < monthOfYears.length; i++) {
        if(IGNORED_VALUE == monthOfYears[i]) {
          my = true;
          break;
        } else if(curMonthOfYear == monthOfYears[i]) {
          my = true;
          break;
        }
      }

      for(int i = 0; i < dayOfWeeks.length; i++) {
        if(IGNORED_VALUE == dayOfWeeks[i]) {
          dw = true;
          break;
        } else if(curDayOfWeek == dayOfWeeks[i]) {
          dw = true;
          break;
        }
      }

      isTime = (mi & h & dm & my & dw);
      if(isTime) {
        // The match is only prepared here; lastStamp changes in commitStamp, after the consumers
        // have run.
        preparedLastStamp = tim;
      }
      return isTime;
    }

    public void commitStamp() {
      lastStamp = preparedLastStamp;
    }

      /**
       * Returns the minutes.
       * @return int[]
       */
      public int[] getMinutes() {
        return minutes;
      }

      /**
       * Returns the hours.
       * @return int[]
       */
      public int[] getHours() {
        return hours;
      }

      /**
       * Returns the dayOfMonths.
       * @return int[]
       */
      public int[] getDayOfMonths() {
        return dayOfMonths;
      }

      /**
       * Returns the monthOfYears.
       * @return int[]
       */
      public int[] getMonthOfYears() {
        return monthOfYears;
      }

      /**
       * Returns the dayOfWeeks.
       * @return int[]
       */
      public int[] getDayOfWeeks() {
        return dayOfWeeks;
      }

    public void setLine(String line) {
      int len;
      // Parts after the fifth are ignored.
      String lineArr[] = StringUtils.split(line, " ");
      len = (null == lineArr) ? 0 : lineArr.length;
      // Only IGNORED_VALUE can be negative here, because splitNumbers drops signs, and it is
      // passed through unchanged.
      for(int i = 0; i < len; i++) {
        int num[] = this.splitNumbers(lineArr[i], ",");
        int amount = num.length;
        switch(i) {
          case 0: // minutes: normalise: 00-59 -> 00-59
            minutes = new int[amount];
            // For example, 75 becomes 15.
            for(int j = 0; j < amount; j++)
              if(num[j] >= 0)
                minutes[j] = (num[j] % 60);
              else
                minutes[j] = num[j];
            break;
          case 1: // hours: normalise: 00-24 -> 00-23
            hours = new int[amount];
            // For example, 24 becomes 0.
            for(int j = 0; j < amount; j++)
              if(num[j] >= 0)
                hours[j] = num[j] % 24;
              else
                hours[j] = num[j];
            break;
          case 2: // day of month: normalise: 01-31 -> 01-31
            dayOfMonths = new int[amount];
            // Wraps into 1-31, e.g. 32 becomes 1.
            for(int j = 0; j < amount; j++) {
              if(num[j] >= 0)
                dayOfMonths[j] = ((num[j] - 1) % 31) + 1;
              else
                dayOfMonths[j] = num[j];
            }
            break;
          case 3: // month of year: normalise: 01-12 -> 00-11
            monthOfYears = new int[amount];
            // Shifts to Calendar's 0-11, e.g. 1 becomes 0 and 13 also becomes 0.
            for(int j = 0; j < amount; j++)
              if(num[j] >= 0)
                monthOfYears[j] = ((num[j] - 1) % 12);
              else
                monthOfYears[j] = num[j];
            break;
          case 4: // day of week: normalise: 00-07 -> 00-06
            dayOfWeeks = new int[amount];
            // 7 and 0 both become 0, i.e. Sunday.
            for(int j = 0; j < amount; j++) {
              if(num[j] >= 0)
                dayOfWeeks[j] = num[j] % 7;
              else
                dayOfWeeks[j] = num[j];
            }
            break;
        }
      }
    }

    /**
     * Parse the numbers that splitted by the delimitter.
     * the parsed numbers can be:
     * suppose that delim = ",":
     * - single number (n, e.g. "5")
     * - list of numbers: (n1,n2,n3,...,nm, e.g. "5,6,999")
     * - "*": IGNORED_VALUE (-1) that means every value matches
     * An empty string gives IGNORED_VALUE.
     * @param s - string to parse
     * @param delim - delimitter
     */
    private int[] splitNumbers(String s, String delim) {
      int arr[] = null;
      String arrTemp[] = StringUtils.split(s, delim);

      int cnt = (null == arrTemp) ? 0 : arrTemp.length;
      // With no items, the field becomes a single IGNORED_VALUE and matches every value.
      if(0 != cnt) {
        arr = new int[cnt];

        for(int i = 0; i < cnt; i++) {
          String item = arrTemp[i];
          if("*".equals(item)) {
            arr[i] = IGNORED_VALUE;
          } else {
            try {
              // Signs are dropped, e.g. "-5" gives 5. An item that fails to parse is logged and
              // left at 0.
              arr[i] = Math.abs(Integer.parseInt(arrTemp[i]));
            } catch(NumberFormatException nfe) {
              if(logger.isEnabledFor(Priority.ERROR))
                logger.error("Cannot parse number: \"" + arrTemp[i] + "\"", nfe);
            }
          }
        }
      } else
        arr = new int[]{IGNORED_VALUE};
      return arr;
    }
  }
}
