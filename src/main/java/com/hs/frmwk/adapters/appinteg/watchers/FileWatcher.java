package com.hs.frmwk.adapters.appinteg.watchers;

import com.hs.frmwk.adapters.appinteg.AppIntegrationException;
import com.hs.frmwk.adapters.appinteg.ConsumeContext;
import com.hs.frmwk.adapters.appinteg.Consumer;
import com.hs.frmwk.adapters.appinteg.DefaultConsumeContext;
import com.hs.frmwk.adapters.appinteg.Watcher;
import com.hs.frmwk.fastfs.FastFile;
import com.hs.frmwk.fastfs.FastFileSystem;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.frmwk.util.StringUtils;
import com.hs.frmwk.util.io.LimitedAwkFilenameFilter;
import com.hs.frmwk.util.io.LimitedGlobFilenameFilter;
import com.hs.frmwk.util.io.LimitedPerl5FilenameFilter;
import com.hs.frmwk.util.sort.QSortAlgorithm;
import com.hs.frmwk.util.sort.ReverseComparator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.oro.io.AwkFilenameFilter;
import org.apache.oro.io.GlobFilenameFilter;
import org.apache.oro.io.Perl5FilenameFilter;
import org.apache.oro.text.GlobCompiler;
import org.apache.oro.text.awk.AwkCompiler;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * This class is for any file (or directory) consuming.<br>
 * To use this class, configure an instance of this class and start()
 * it, then the consumers are automatically consuming the files (or
 * directories) found under the watched target dirs.<br>
 * <br>
 * NOTE: If you write your customized FileWatcher, please override start()
 * and stop() and call the super's methods to get it really started / stopped.<br>
 */
public class FileWatcher implements Watcher {
    /**
     * The logger
     */
    static Logger logger = Logger.getLogger(FileWatcher.class);
    /**
     * Option: The consumer of a priority just processes files under target dir
     */
    public static final int DIRS_PRIORITY_BASE = 1;
    /**
     * Option: The consumer will process all the files under the same priority
     * target dir
     */
    public static final int DIRS_SAME_PRIORITY = 2;
    /**
     * Buffer length
     */
    private static final int BUFFER_LEN = 4096;

    /*
     *  instance fields
     */
    /**
      * The name for this component
      */
    private String name = "FileWatcher";
    /**
      * The consumer list
      */
    private List consumers = null;
    /**
      * main job for processing files
      */
    private MainJob mainJob = null;
    /**
      * The number of priority dirs to be watched.
      */
    private int targetCount = 0;
    /**
      * The priority dir list which is targetted to be processed
      */
    private String[] targets = null;
    /**
      * The TARGET DIR list
      */
    private File[] targetDirs = null;
    /**
      * The work dir list that is the original configured value.
      */
    private String workDirConf = null;
    /**
      * The WORK DIR list
      */
    private String[] workDirs = null;
    /**
      * The WORK DIR list
      */
    private File[] workDirFiles = null;
      /**
      * Whether to delete file after successfully processing
      */
    private boolean deleteAfterSuccess = true;
    /**
      * Folder (dir) for successfully processed file
      */
    private String successDir = "successes";
    /**
      * DIR file for successfully processed file
      */
    private File successDirFile = null;
    /**
      * Whether to delete file after failure
      */
    private boolean deleteAfterFailure = false;
    /**
      * Dir folder for failed file
      */
    private String failureDir = "failures";
    /**
      * DIR file for failed file
      */
    private File failureDirFile = null;
    /**
      * Watch interval
      */
    private long watchInterval = 30000;
    /**
      * Max watch interval
      */
    private long maxNormalWatchInterval = 60000;
    /**
      * Interval of processing files
      */
    private long processInterval = 10;
    /**
      * Whether to use filename filter
      */
    private boolean useFileNameFilter = false;
    /**
      * The type of filename filter ("awk", "glob", or "perl")
      */
    private String fileNameFilterType = "awk";
    /**
      * Filename filter regex
      */
    private String fileNameFilterRegex = "";
    /**
      * Filename filter option
      */
    private String fileNameFilterOption = "default";
    /**
      * File name filter
      */
    private FilenameFilter filenameFilter = null;
    /**
      * Each filter will use this max match count parameter
      */
    private int maxFileMatchCount = 10;
    /**
      * The class name of file sorting comparator
      */
    private String fileComparatorClass = null;
    /**
      * File comparator for sorting files
      */
    private Comparator fileComparator = null;
    /**
      * Option: Whether to use reverse comparator for sorting
      */
    private boolean useReverseComparator = false;
    /**
      * Option: whether include directory in the processing directory
      */
    private boolean includeDirectory = true;
    /**
      * Option: whether to watch multple directories in the same priority
      */
    private int multipleDirsWatchOption = DIRS_PRIORITY_BASE;
    /**
      * Option: whether to use FastFileSystem for file listing
      */
    private boolean useFastFileSystem = false;

    /*
     *  ----------------  Common Operations  ----------------
     */
    /**
     * Sets the name.
     *
     * @param name
     *        Name of this watcher
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the name.
     *
     * @return Watcher's name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the target list to be watched.
     *
     * @param target comma separated target list
     *
     * @exception AppIntegrationException when failed to set target
     * to watch
     */
    public void setTarget(String target) throws AppIntegrationException {
        // A null target keeps the current targets. Each token is trimmed and property-replaced;
        // for example " in , out " gives targets "in" and "out".
        if (null != target) {
            String[] tokens = StringUtils.split(target, ",");
            // A null split result leaves zero targets, so getTarget returns null and no dir is
            // watched.
            targetCount = (null == tokens) ? 0 : tokens.length;
            targets = new String[targetCount];
            targetDirs = new File[targetCount];

            for (int i = 0; i < targetCount; i++) {
                targets[i] = StringUtils.replaceByProperties(tokens[i].trim());
                targetDirs[i] = new File(targets[i]);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("targetCount: " + targetCount);

            for (int i = 0; i < targetCount; i++) {
                logger.debug("targets[" + i + "]: " + targets[i]);
            }
        }
    }

    /**
     * Returns the target list to be watched, which is a comma
     * (,) separated list
     * @return A string denoting target list under watch, or null if no any
     * target.
     */
    public String getTarget() {
        return (targetCount > 0) ? StringUtils.join(targets, ",") : null;
    }

    /**
     * Sets the work dir where files is moved to working status
     *
     * @param workDirConf NULL / non-NULL : not to move to different
     * directory / a comma separated work dir list
     */
    public void setWorkDir(String workDirConf) {
        this.workDirConf = workDirConf;
    }

    /**
     * Returns the work dir for the file to be moved to working status
     *
     * @return Null: not to move to a differect directory; or a string
     * denoting work dir configuration.
     */
    public String getWorkDir() {
        return workDirConf;
    }

    /**
     * Sets the flag whether delete file after successfully processed.
     *
     * @param deleteAfterSuccess TRUE: delete file / FALSE: move file
     * to success dir
     */
    public void setDeleteAfterSuccess(boolean deleteAfterSuccess) {
        this.deleteAfterSuccess = deleteAfterSuccess;
    }

    /**
     * Returns whether need delete file after successfully processed
     *
     * @return TRUE: processed file will be deleted / FALSE: processed file
     * will be moved to success dir
     */
    public boolean getDeleteAfterSuccess() {
        return deleteAfterSuccess;
    }

    /**
     * Sets the successfully processed files' folder name.
     *
     * @param successDir Success dir name
     */
    public void setSuccessDir(String successDir) {
        // Property references are replaced when set. A relative name resolves against the process
        // working dir.
        this.successDir = StringUtils.replaceByProperties(successDir);
        successDirFile = new File(this.successDir);
    }

    /**
     * Returns the folder name for successfully processed files.
     *
     * @return Success directory name
     */
    public String getSuccessDir() {
        return successDir;
    }

    /**
     * Sets the flag whether delete file after processing failed.
     *
     * @param deleteAfterFailure TRUE: delete files / FALSE: move files
     * to failure dir
     */
    public void setDeleteAfterFailure(boolean deleteAfterFailure) {
        this.deleteAfterFailure = deleteAfterFailure;
    }

    /**
     * Returns whether to delete files after processing failed.
     *
     * @return TRUE: delete failed files / FALSE: move failed files to
     * failure dir
     */
    public boolean getDeleteAfterFailure() {
        return deleteAfterFailure;
    }

    /**
     * Sets the failed files' folder name.
     *
     * @param failureDir Failure directory name
     */
    public void setFailureDir(String failureDir) {
        this.failureDir = StringUtils.replaceByProperties(failureDir);
        failureDirFile = new File(this.failureDir);
    }

    /**
     * Returns the failure files' folder name.
     *
     * @return Failure directory name
     */
    public String getFailureDir() {
        return failureDir;
    }

    /**
     * Sets the consumer list.
     *
     * @param consumers the consumers to associate with this watcher
     */
    public void setConsumers(List consumers) {
        this.consumers = consumers;
    }

    /**
     * Returns the list of consumers.
     *
     * @return List of consumers
     */
    public List getConsumers() {
        return consumers;
    }

    /**
     * Sets watch interval in miliseconds
     *
     * @param millis miliseconds (0 leaves the interval as it is)
     */
    public void setWatchInterval(long millis) {
        // A value of 0 keeps the current interval, 30000 ms by default. Raising the interval while
        // a pass runs ends that pass early.
        if (0 != millis) {
            this.watchInterval = millis;
        }
    }

    /**
     * Returns the watch interval in milliseconds
     *
     * @return The watch interval in milliseconds
     */
    public long getWatchInterval() {
        return this.watchInterval;
    }

    /**
     * Sets max normal watch interval in miliseconds
     *
     * @param millis miliseconds
     */
    public void setMaxNormalWatchInterval(long millis) {
        // Once watchInterval reaches this value, each pass stops after one file.
        this.maxNormalWatchInterval = millis;
    }

    /**
     * Returns the max normal watch interval in milliseconds
     *
     * @return The max normal watch interval in milliseconds
     */
    public long getMaxNormalWatchInterval() {
        return this.maxNormalWatchInterval;
    }

    /**
     * Sets process interval in miliseconds
     *
     * @param millis miliseconds
     */
    public void setProcessInterval(long millis) {
        // A value of 0 or less skips the rest between files.
        this.processInterval = millis;
    }

    /**
     * Returns the process interval in milliseconds
     *
     * @return The process interval in milliseconds
     */
    public long getProcessInterval() {
        return this.processInterval;
    }

    /*
     *  fileNameFilter
     */
    /**
     * Sets the flag whether use file name filter
     *
     * @param useFileNameFilter TRUE: use filename filter / FALSE: not
     * use filename filter
     */
    public void setUseFileNameFilter(boolean useFileNameFilter) {
        this.useFileNameFilter = useFileNameFilter;
    }

    /**
     * Returns whether to use filename filter
     *
     * @return TRUE: Use filename filter / FALSE: Not use filename filter
     */
    public boolean getUseFileNameFilter() {
        return useFileNameFilter;
    }

    /**
     * Sets the file name filter type: awk or glob or perl
     *
     * @param fileNameFilterType FileNameFilter type
     */
    public void setFileNameFilterType(String fileNameFilterType) {
        // Unknown types are ignored and the previous type stays. The comparison is case-sensitive.
        if (("awk".equals(fileNameFilterType))
                || ("glob".equals(fileNameFilterType))
                || ("perl".equals(fileNameFilterType))) {
            this.fileNameFilterType = fileNameFilterType;
        }
    }

    /**
     * Returns the filename filter type which maybe: awk or glob or perl
     *
     * @return FileNameFilter type
     */
    public String getFileNameFilterType() {
        return fileNameFilterType;
    }

    /**
     * Sets the regex of the file name filter
     *
     * @param fileNameFilterRegex Regex of filename filter
     */
    public void setFileNameFilterRegex(String fileNameFilterRegex) {
        this.fileNameFilterRegex = fileNameFilterRegex;
    }

    /**
     * Returns the regex of the filename filter
     *
     * @return The regex (string) of filename filter
     */
    public String getFileNameFilterRegex() {
        return fileNameFilterRegex;
    }

    /**
     * Sets the filename filter option: case-insensitive or case-sensitive
     *
     * @param fileNameFilterOption Filename filter option
     */
    public void setFileNameFilterOption(String fileNameFilterOption) {
        this.fileNameFilterOption = fileNameFilterOption;
    }

    /**
     * Returns the filename filter option: case-insensitive or case-sensitive
     *
     * @return Filename filter option
     */
    public String getFileNameFilterOption() {
        return fileNameFilterOption;
    }

    /**
     * Sets the max match count for filename filter
     *
     * @param maxFileMatchCount Max match count
     */
    public void setMaxFileMatchCount(int maxFileMatchCount) {
        this.maxFileMatchCount = maxFileMatchCount;
    }

    /**
     * Returns the max match count for using in filename filter
     *
     * @return Max match count for filename filter
     */
    public int getMaxFileMatchCount() {
        return maxFileMatchCount;
    }

    /*
     *  fileComparator
     */
    /**
     * Sets the class name of the file comparator for sorting processing files.
     *
     * @param fileComparatorClass File comparator class
     */
    public void setFileComparatorClass(String fileComparatorClass) {
        this.fileComparatorClass = fileComparatorClass;
    }

    /**
     * Returns the class name of the file comparator for sorting processing files.
     *
     * @return file comparator class
     */
    public String getFileComparatorClass() {
        return fileComparatorClass;
    }

    /**
     * Sets whether to sort processing files in the reverse order of the file comparator.
     *
     * @param useReverseComparator TRUE: reverse order / FALSE: comparator order
     */
    public void setUseReverseComparator(boolean useReverseComparator) {
        this.useReverseComparator = useReverseComparator;
    }

    /*
     *  to include / exclude directory
     */
    /**
     * Sets the flag whether include directory in file processing list
     *
     * @param includeDirectory TRUE: include directory / FALSE: not include directory
     */
    public void setIncludeDirectory(boolean includeDirectory) {
        this.includeDirectory = includeDirectory;
    }

    /**
     * Returns whether includes directory in file processing list
     *
     * @return TRUE: include / FALSE: NOT include directory
     */
    public boolean getIncludeDirectory() {
        return includeDirectory;
    }

    /*
     *  whether continuously to read another directory at the same priority
     */
    /**
     * Sets the flag whether continuously watch an folder at the same priority
     *
     * @param multipleDirsWatchOption Watch option at the same priority folder
     */
    public void setMultipleDirsWatchOption(int multipleDirsWatchOption) {
        // Any value other than DIRS_SAME_PRIORITY behaves as DIRS_PRIORITY_BASE.
        this.multipleDirsWatchOption = multipleDirsWatchOption;
    }

    /**
     * Returns the multiple dirs watch option
     *
     * @return The multiple dirs watch option
     */
    public int getMultipleDirsWatchOption() {
        return multipleDirsWatchOption;
    }
    
    /**
     * Sets whether use FastFileSystem
     * @param useFastFileSystem TRUE: use it / FALSE: do not use
     */
    public void setUseFastFileSystem(boolean useFastFileSystem) {
        this.useFastFileSystem = useFastFileSystem;
    }
    
    /**
     * Returns whether use FastFileSystem
     * @return TRUE: use it / FALSE: do not use
     */
    public boolean getUseFastFileSystem() {
        return useFastFileSystem;
    }

    /**
     * Called from container after adding the object
     *
     * @throws AppIntegrationException when failed to start watching
     */
    public void start() throws AppIntegrationException {
        // The filter is built on every start, even when useFileNameFilter is false. It is used
        // only when that flag is set.
        int filenameFilterOption = 0;

        /* create the filename filter (option 1: case-insensitive, 0: default) */
        if ("awk".equals(fileNameFilterType)) {
            // Only the exact value "case-insensitive" selects the case-insensitive mask; any other
            // option value compiles with the default mask.
            filenameFilterOption = ("case-insensitive".equals(fileNameFilterOption))
                ? AwkCompiler.CASE_INSENSITIVE_MASK
                : AwkCompiler.DEFAULT_MASK;

            // A positive maxFileMatchCount selects the Limited filter with that count. A value of
            // 0 or less selects the plain filter.
            if (maxFileMatchCount > 0) {
                filenameFilter = new LimitedAwkFilenameFilter(fileNameFilterRegex,
                        filenameFilterOption, maxFileMatchCount);
            } else {
                filenameFilter = new AwkFilenameFilter(fileNameFilterRegex,
                        filenameFilterOption);
            }
        } else if ("glob".equals(fileNameFilterType)) {
            filenameFilterOption = ("case-insensitive".equals(fileNameFilterOption))
                ? GlobCompiler.CASE_INSENSITIVE_MASK
                : GlobCompiler.DEFAULT_MASK;

            if (maxFileMatchCount > 0) {
                filenameFilter = new LimitedGlobFilenameFilter(fileNameFilterRegex,
                        filenameFilterOption, maxFileMatchCount);
            } else {
                filenameFilter = new GlobFilenameFilter(fileNameFilterRegex,
                        filenameFilterOption);
            }
        } else {
            // Any type other than awk or glob lands here. setFileNameFilterType accepts only awk,
            // glob and perl, so this is the perl filter.
            filenameFilterOption = ("case-insensitive".equals(fileNameFilterOption))
                ? Perl5Compiler.CASE_INSENSITIVE_MASK
                : Perl5Compiler.DEFAULT_MASK;

            if (maxFileMatchCount > 0) {
                filenameFilter = new LimitedPerl5FilenameFilter(fileNameFilterRegex,
                        filenameFilterOption, maxFileMatchCount);
            } else {
                filenameFilter = new Perl5FilenameFilter(fileNameFilterRegex,
                        filenameFilterOption);
            }
        }

        /* Fall back to the default dir names when no dir was configured */
        if (null == successDirFile) {
            // Without a setter call the default name is used, relative to the process working dir.
            successDirFile = new File(successDir);
        }

        if (null == failureDirFile) {
            failureDirFile = new File(failureDir);
        }

        /* To create the success and failure dirs if they do NOT exist. */
        if (!deleteAfterSuccess) {
            // Created only when files will be moved there. The mkdirs result is not checked.
            if (!successDirFile.exists() || !successDirFile.isDirectory()) {
                successDirFile.mkdirs();
            }
        }

        if (!deleteAfterFailure) {
            if (!failureDirFile.exists() || !failureDirFile.isDirectory()) {
                failureDirFile.mkdirs();
            }
        }

        /* To create file comparator instance */
        if ((null != fileComparatorClass) && !"".equals(fileComparatorClass)) {
            try {
                // The class is loaded through the context class loader and created with its no-arg
                // constructor. On any failure a warning is logged and no comparator is set by this
                // start, so files keep their listing order.
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                Class compClass = cl.loadClass(fileComparatorClass);

                if (!useReverseComparator) {
                    fileComparator = (Comparator) compClass.newInstance();
                } else {
                    // Reverse order wraps the loaded comparator rather than loading another class.
                    fileComparator = new ReverseComparator((Comparator) compClass.newInstance());
                }
            } catch (Exception e) {
                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                    logger.warn("Cannot create an instance of file comparator!", e);
                }
            }
        }

        /* Start main job after it's configured properly */
        mainJob = new MainJob(this);

        String jobThreadName = null;

        // The default name gets the hash of the target list appended, so unnamed watchers on
        // different targets get different thread names. The hash may be negative. With no target
        // it is the hash of the string "null".
        if ("FileWatcher".equals(name)) {
            jobThreadName = name + ("" + getTarget()).hashCode();
        } else {
            jobThreadName = name;
        }

        // The job runs on its own ManagedThread, which sendFileToConsumers relies on to release
        // disposables.
        ManagedThread jobThread = new ManagedThread(mainJob, jobThreadName);

        jobThread.start();
    }

    /**
     * Called by the container for this object before releasing it
     *
     * @throws AppIntegrationException when failed to stop watching
    */
    public void stop() throws AppIntegrationException {
        // Only sets the stop flag, so start() must have run first. The job ends after its current
        // pass and watch wait, since nothing here wakes the wait early.
        mainJob.stop();
    }

    /**
      * Initializes the work dir of each target dir
      */
    private void initWorkDirs() {
        // Work dir tokens pair with targets by position, and a missing or blank token means the
        // target is processed in place. Example: targets "a,b,c" with work dir "w" give a to w,
        // while b and c are processed in their own dirs.
        if (targetCount >= 0) {

            workDirs = new String[targetCount];

            String[] tokens = null;

            if (null != workDirConf) {
                tokens = StringUtils.split(workDirConf, ",");
            }

            int workDirCount = (null == tokens) ? 0 : tokens.length;

            workDirs = new String[targetCount];
            workDirFiles = new File[targetCount];

            for (int i = 0; i < targetCount; i++) {
                boolean workDirIsSameAsTargetDir = ((null == tokens) || (i >= workDirCount));

                if (!workDirIsSameAsTargetDir) {
                    workDirIsSameAsTargetDir = ((null == tokens[i]) || "".equals(tokens[i].trim()));
                }

                if (workDirIsSameAsTargetDir) {
                    workDirs[i] = targets[i];
                    workDirFiles[i] = targetDirs[i];
                } else {
                    workDirs[i] = StringUtils.replaceByProperties(tokens[i].trim());
                    workDirFiles[i] = new File(workDirs[i]);
                }

                try {
                    // Creates missing work dirs, including a target dir that serves as its own
                    // work dir. A failure is logged and the passes still run.
                    if (!workDirFiles[i].isDirectory()) {
                        workDirFiles[i].mkdirs();
                    }
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        // Debug level adds the stack trace to the error.
                        logger.error("Cannot initialize work dir: "
                            + workDirFiles[i], e);
                    } else if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
                        logger.error("Cannot initialize work dir: "
                            + workDirFiles[i]);
                    }
                }
            }
        }
    }

    /*
     *  =========================  Utilizing Classes  =========================
     */
    /**
      * This is the class running in the background internally,
      * and it will take job of fetching data from the specified
      * folder.
      */
    class MainJob implements Runnable {
        /**
          * Flag to indicate whether to destroy this job
          */
        private boolean stopRequested = false;
        /**
          * The consume context which is pass through to consumers
          */
        private ConsumeContext consumeContext = null;

        /**
          * Job constructor
          *
          * @param watcher The watcher that has at least two important
          * info: success dir / failure dir
          */
        public MainJob(Watcher watcher) {
            consumeContext = new DefaultConsumeContext();
            // Consumers see the dir names as they were at start(). Later setSuccessDir or
            // setFailureDir calls do not reach this context.
            consumeContext.set("watcher", watcher);
            consumeContext.set("successDir", successDir);
            consumeContext.set("failureDir", failureDir);
        }

        /**
          * Tell this job to stop watching
          */
        public void stop() {
            this.stopRequested = true;
        }

        /**
          * It will go until stopRequested
          */
        public void run() {

            // Work dirs are resolved once, on the job thread before the first pass, so targets and
            // work dirs must be set before start().
            initWorkDirs();

            // Each round is one pass over the targets followed by a wait of watchInterval ms.
            // stopRequested is checked only between rounds.
            while (!stopRequested) {
                if (useFastFileSystem) {
                    if (DIRS_SAME_PRIORITY == multipleDirsWatchOption) {
                        processFilesBasedOnSamePriorityDirsUsingFFS();
                    } else {
                        processFilesBasedOnPriorityDirsUsingFFS();
                    }
                } else {
                    if (DIRS_SAME_PRIORITY == multipleDirsWatchOption) {
                        processFilesBasedOnSamePriorityDirs();
                    } else {
                        processFilesBasedOnPriorityDirs();
                    }
                }
                
                /* Then wait for a short period of time */
                synchronized (this) {
                    try {
                        // The wait is on this job. An interrupt only ends it early, and the loop
                        // goes on.
                        this.wait(watchInterval);
                    } catch (InterruptedException ie) {
                        // No care
                    }
                }
            }
        }

        /**
          * Processes the target dirs one by one in priority order (using FastFileSystem)
          */
        private void processFilesBasedOnPriorityDirsUsingFFS() {
                    
            int targetIndex = 0;
            int fileIndex = 0;
            FastFile[] files = null;
            FastFile[] tempFiles = null;
            File workingFile = null;
            long currentWatchInterval = watchInterval;

            // Target order is priority order. Index 0 is done first, and a later dir is reached
            // only once every earlier dir lists no new file. A dir that keeps receiving files
            // therefore holds back every dir after it until the pass ends.
            while (targetIndex < targetCount) {
                File targetDir = targetDirs[targetIndex];
                FastFileSystem ffs = new FastFileSystem(targetDir);
                
                /* To list the target dir */
                files = null;

                if (null == tempFiles) {
                    if (targetDir.isDirectory()) {
                        try {
                            if (useFileNameFilter) {
                                // Initializable filters are initialized again before every listing
                                // rather than once in start().
                                if (filenameFilter instanceof org.apache.avalon.framework.activity.Initializable) {
                                    ((org.apache.avalon.framework.activity.Initializable) filenameFilter).initialize();
                                }

                                files = ffs.list(filenameFilter);
                            } else {
                                files = ffs.list();
                            }
                        } catch (Exception e) {
                            // A failed listing leaves files null and counts as an empty dir; the
                            // relisting after the file loop still runs.
                            if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("Cannot list files with filter: "
                                    + filenameFilter);
                            }
                        }
                    } else {
                        // A missing target dir is only logged. The check after the file loop then
                        // moves on to the next dir.
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("The target directory doesn't exist: "
                                    + targetDir);
                        }
                    }
                } else {
                    // Reuses the relisting made at the end of the previous round for this same
                    // dir, so the dir is not listed twice in a row.
                    files = tempFiles;
                    tempFiles = null;
                }

                int fileCount = ((null == files) ? 0 : files.length);

                if (fileCount > 1) {
                    if (null != fileComparator) {
                        try {
                            QSortAlgorithm.sort(files, 0, fileCount - 1, fileComparator);
                        } catch (Exception e) {
                            if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("Cannot sort properly!", e);
                            }
                        }
                    }
                }

                /* For each file, do process one by one */
                for (fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                    FastFile file = files[fileIndex];
                    
                    // With includeDirectory false, subdirectories stay in the target dir
                    // untouched.
                    if (!includeDirectory && file.getFile().isDirectory()) {
                        continue;
                    }

                    // Work dirs are not used here; each file is processed where it was listed.
                    workingFile = file.getFile(); 
                    
                    if (logger.isInfoEnabled()) {
                        logger.info("Watcher will process the working file: "
                            + workingFile);
                    }

                    processWorkingFile(workingFile);

                    if (processInterval > 0) {
                        /* Do rest */
                        synchronized (this) {
                            try {
                                this.wait(processInterval);
                            } catch (Exception ie) {
                                // No care
                            }
                        }
                    }

                    // The pass ends early in two cases. Either watchInterval was raised by
                    // setWatchInterval while this pass ran, which ends only this pass, or
                    // watchInterval is at or above maxNormalWatchInterval, which limits every pass
                    // to one file. With the defaults of 30000 and 60000 ms the pass runs in full;
                    // after setWatchInterval(60000) one file is processed per 60 s wait.
                    if ((watchInterval > currentWatchInterval)
                            || (watchInterval >= maxNormalWatchInterval)) {
                        break;
                    }
                }

                // Also leaves the target loop, so lower-priority dirs are not reached in this
                // pass.
                if ((watchInterval > currentWatchInterval)
                        || (watchInterval >= maxNormalWatchInterval)) {
                    break;
                }

                /* The process this priority dir is finished, move to the next dir */
                if (targetDir.isDirectory()) {
                    try {
                        if (useFileNameFilter) {
                            if (filenameFilter instanceof org.apache.avalon.framework.activity.Initializable) {
                                ((org.apache.avalon.framework.activity.Initializable) filenameFilter).initialize();
                            }

                            tempFiles = ffs.list(filenameFilter);
                        } else {
                            tempFiles = ffs.list();
                        }
                    } catch (Exception e) {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                            logger.warn("Cannot list files with filter: "
                                + filenameFilter);
                        }
                    }

                    int tempFileCount = ((null == tempFiles) ? 0 : tempFiles.length);

                    // The same dir is done again only when the relisting holds a path the last
                    // round did not have. Files the consumers left in place show up again but do
                    // not count, so they cannot keep this dir looping. When the dir repeats, the
                    // whole relisting is processed again, kept files included. Example: processed
                    // [a, b] and relisted [b] moves to the next dir; relisted [b, c] repeats this
                    // dir with [b, c].
                    if ((tempFileCount < 1) || !hasNewFile(files, tempFiles)) {
                        /* NO new files, do next priority dir */
                        tempFiles = null;
                        targetIndex++;
                    } else {
                        /* Should do the current priority dir again */
                        if (logger.isInfoEnabled()) {
                            logger.info("There're more files. Will do the next files.");
                        }
                    }
                } else {
                    tempFiles = null;
                    targetIndex++;
                }
            }
        }

        /**
          * When multiple directory in the same priority (using FastFileSystem);
          * delegates to the plain file approach.
          */
        private void processFilesBasedOnSamePriorityDirsUsingFFS() {
            // useFastFileSystem has no effect in same-priority mode. This always lists through
            // java.io.File and uses the work dirs.
            processFilesBasedOnSamePriorityDirs();
        }

        /**
          * Processes the target dirs one by one in priority order
          */
        private void processFilesBasedOnPriorityDirs() {
                    
            int targetIndex = 0;
            int fileIndex = 0;
            File[] files = null;
            File[] tempFiles = null;
            File workingFile = null;
            File workDirFile = null;
            long currentWatchInterval = watchInterval;

            while (targetIndex < targetCount) {
                File targetDir = targetDirs[targetIndex];
                workDirFile = workDirFiles[targetIndex];

                /* To list the target dir */
                files = null;

                if (null == tempFiles) {
                    if (targetDir.isDirectory()) {
                        try {
                            if (useFileNameFilter) {
                                if (filenameFilter instanceof org.apache.avalon.framework.activity.Initializable) {
                                    ((org.apache.avalon.framework.activity.Initializable) filenameFilter).initialize();
                                }

                                files = targetDir.listFiles(filenameFilter);
                            } else {
                                files = targetDir.listFiles();
                            }
                        } catch (Exception e) {
                            if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("Cannot list files with filter: "
                                    + filenameFilter);
                            }
                        }
                    } else {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("The target directory doesn't exist: "
                                    + targetDir);
                        }
                    }
                } else {
                    files = tempFiles;
                    tempFiles = null;
                }

                int fileCount = ((null == files) ? 0 : files.length);

                if (fileCount > 1) {
                    if (null != fileComparator) {
                        try {
                            QSortAlgorithm.sort(files, 0, fileCount - 1, fileComparator);
                        } catch (Exception e) {
                            if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                logger.warn("Cannot sort properly!", e);
                            }
                        }
                    }
                }

                /* For each file, do process one by one */
                for (fileIndex = 0; fileIndex < fileCount; fileIndex++) {
                    File file = files[fileIndex];
                    workingFile = null;

                    if (!includeDirectory && file.isDirectory()) {
                        continue;
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info("Watcher will process the file: " + file);
                    }

                    // The file is moved out of the target dir only when a separate work dir was
                    // configured for it. initWorkDirs gives every other target its own dir as work
                    // dir, so the files are equal and the file is processed in place.
                    if (!targetDir.equals(workDirFile)) {
                        /* SO put this file into its working dir before processing */
                        synchronized (file) {
                            workingFile = moveFileToAnotherDir(file, workDirFile);
                        }
                    } else {
                        workingFile = file;
                    }

                    if (logger.isInfoEnabled()) {
                        logger.info("Watcher will process the working file: "
                            + workingFile);
                    }

                    processWorkingFile(workingFile);

                    if (processInterval > 0) {
                        /* Do rest */
                        synchronized (this) {
                            try {
                                this.wait(processInterval);
                            } catch (Exception ie) {
                                // No care
                            }
                        }
                    }

                    // Same early-end rule as the FastFileSystem pass: a raised interval or one at
                    // or above the max stops after this file.
                    if ((watchInterval > currentWatchInterval)
                            || (watchInterval >= maxNormalWatchInterval)) {
                        break;
                    }
                }

                if ((watchInterval > currentWatchInterval)
                        || (watchInterval >= maxNormalWatchInterval)) {
                    break;
                }

                /* The process this priority dir is finished, move to the next dir */
                if (targetDir.isDirectory()) {
                    /* List the target dir again */
                    tempFiles = null;

                    // A failed relisting is ignored and treated as no new files, so the pass moves
                    // to the next dir.
                    try {
                        if (useFileNameFilter) {
                            if (filenameFilter instanceof org.apache.avalon.framework.activity.Initializable) {
                                ((org.apache.avalon.framework.activity.Initializable) filenameFilter).initialize();
                            }

                            tempFiles = targetDir.listFiles(filenameFilter);
                        } else {
                            tempFiles = targetDir.listFiles();
                        }
                    } catch (Exception e) {
                        // No care
                    }

                    int tempFileCount = ((null == tempFiles) ? 0 : tempFiles.length);

                    if ((tempFileCount < 1) || !hasNewFile(files, tempFiles)) {
                        /* NO new files, do next priority dir */
                        tempFiles = null;
                        targetIndex++;
                    } else {
                        /* Should do the current priority dir again */
                        if (logger.isInfoEnabled()) {
                            logger.info("There're more files. Will do the next files.");
                        }
                    }
                } else {
                    tempFiles = null;
                    targetIndex++;
                }
            }
        }

        /**
          * When multiple directory in the same priority
          */
        private void processFilesBasedOnSamePriorityDirs() {
            /* Deals with the rule: when the src dir is in the same
                priority level, all files are collected and sorted together.
            */
            ArrayList fileList = null;

            File[] tempFiles = null;

            int tempFileCount = 0;

            File file = null;
            File targetDir = null;
            File workDirFile = null;
            File workingFile = null;

            int fileCount = 0;
            long currentWatchInterval = watchInterval;
            fileList = new ArrayList();

            /* To list files for each target dir */
            for (int targetIndex = 0; targetIndex < targetCount; targetIndex++) {
                targetDir = targetDirs[targetIndex];

                if (targetDir.isDirectory()) {
                    tempFiles = null;

                    try {
                        if (useFileNameFilter) {
                            if (filenameFilter instanceof org.apache.avalon.framework.activity.Initializable) {
                                ((org.apache.avalon.framework.activity.Initializable) filenameFilter).initialize();
                            }

                            tempFiles = targetDir.listFiles(filenameFilter);
                        } else {
                            tempFiles = targetDir.listFiles();
                        }
                    } catch (Exception e) {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                            logger.warn("Cannot list files with filter: "
                                + filenameFilter);
                        }
                    }

                    tempFileCount = ((null == tempFiles) ? 0 : tempFiles.length);

                    /* Add into list */
                    for (int i = 0; i < tempFileCount; i++) {
                        fileList.add(tempFiles[i]);
                    }
                }
            }

            fileCount = fileList.size();

            // Files from all targets are sorted together. Without a comparator they stay in target
            // order, then in listing order.
            if (fileCount > 1) {
                if (null != fileComparator) {
                    try {
                        QSortAlgorithm.sort(fileList, 0, fileCount - 1, fileComparator);
                    } catch (Exception e) {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                            logger.warn("Cannot sort properly!", e);
                        }
                    }
                }
            }

            /* For each file, do process one by one */
            for (Iterator it = fileList.iterator(); it.hasNext();) {
                file = (File) it.next();
                workingFile = null;

                if (!includeDirectory && file.isDirectory()) {
                    continue;
                }

                // listFiles builds each child from its target dir's path, so the parent equals the
                // matching targetDirs entry.
                targetDir = file.getParentFile();

                /* To decide the work dir */
                workDirFile = null;

                for (int i = 0; i < targetCount; i++) {
                    if (targetDirs[i].equals(targetDir)) {
                        workDirFile = workDirFiles[i];

                        break;
                    }
                }

                // A parent matching no target falls back to the first target dir, or to the system
                // temp dir when there are no targets.
                if (null == workDirFile) {
                    if (targetCount > 0) {
                        workDirFile = targetDirs[0];
                    } else {
                        workDirFile = new File(System.getProperty("java.io.tmpdir"));
                    }
                }

                if (logger.isInfoEnabled()) {
                    logger.info("Watcher will process the file: " + file);
                }

                if (!targetDir.equals(workDirFile)) {
                    /* SO put this file into its working dir before processing */
                    synchronized (file) {
                        workingFile = moveFileToAnotherDir(file, workDirFile);
                    }
                } else {
                    workingFile = file;
                }

                if (logger.isInfoEnabled()) {
                    logger.info("Watcher will process the working file: "
                        + workingFile);
                }

                processWorkingFile(workingFile);

                // Unlike the priority-based passes, this check comes before the rest of
                // processInterval, so a pass cut short goes straight to the watch wait.
                if ((watchInterval > currentWatchInterval)
                        || (watchInterval >= maxNormalWatchInterval)) {
                    break;
                }

                if (processInterval > 0) {
                    /* Do rest */
                    synchronized (this) {
                        try {
                            this.wait(processInterval);
                        } catch (Exception ie) {
                            // No care
                        }
                    }
                }
            }
        }

        /**
          * Process the working file
          *
          * @param workingFile the file under working for processing
          */
        private void processWorkingFile(File workingFile) {
            // The lock on this File object covers consuming and the following delete or move.
            synchronized (workingFile) {
                int sc = sendFileToConsumers(workingFile);

                // Success requires sc to still equal CONSUME_SUCCEEDED, meaning no consumer added
                // another bit; with an empty consumer list every file counts as succeeded.
                // Otherwise a set CONSUME_MARK_KEEP bit leaves the file untouched where it was
                // processed, and without that bit the file is handled as failed.
                if (Consumer.CONSUME_SUCCEEDED == sc) {
                    /* SUCC */
                    if (deleteAfterSuccess) {
                        /* DELETE after success processing */
                        if (workingFile.isFile()) {
                            if (!workingFile.delete()) {
                                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                    logger.warn("Cannot delete file: "
                                        + workingFile);
                                }
                            }
                        } else if (workingFile.isDirectory()) {
                            // A directory is removed with all its contents. A path that is no
                            // longer a file or a directory is left alone.
                            if (!removeDir(workingFile, true)) {
                                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                    logger.warn("Cannot remove dir: "
                                        + workingFile);
                                }
                            }
                        }
                    } else {
                        /* Move to SUCCESS dir after success processing */
                        moveFileToAnotherDir(workingFile, successDirFile);
                    }
                } else if (0 == (Consumer.CONSUME_MARK_KEEP & sc)) {
                    /* Status 5 leaves the file where it is */
                    if (deleteAfterFailure) {
                        /* DELETE after failure processing */
                        if (workingFile.isFile()) {
                            if (!workingFile.delete()) {
                                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                    logger.warn("Cannot delete file: "
                                        + workingFile);
                                }
                            }
                        } else if (workingFile.isDirectory()) {
                            if (!removeDir(workingFile, true)) {
                                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                                    logger.warn("Cannot remove dir: "
                                        + workingFile);
                                }
                            }
                        }
                    } else {
                        /* Move to FAILURE dir after failure processing */
                        moveFileToAnotherDir(workingFile, failureDirFile);
                    }
                }
            }
        }

        /**
          * Send file to consumers
          *
          * @param file the file being consumed
          * @return the status after consuming processing
          */
        private int sendFileToConsumers(File file) {
            // Starts from CONSUME_SUCCEEDED and ORs in each consumer's status, so the bits from
            // every consumer reach the caller. Every consumer runs even after an earlier one has
            // failed.
            int sc = Consumer.CONSUME_SUCCEEDED;

            int cnt = 0;
            ManagedThread mt = null;

            // consumers must be set before start(), since the list is read for every file.
            for (Iterator it = consumers.iterator(); it.hasNext();) {
                Consumer consumer = (Consumer) it.next();

                try {
                    // Consumers receive the canonical path, not the path as listed.
                    sc |= consumer.consume(consumeContext, file.getCanonicalPath());
                } catch (Exception e) {
                    // An exception from a consumer adds CONSUME_ERROR_KEEP, and the loop goes on
                    // to the next consumer.
                    sc |= Consumer.CONSUME_ERROR_KEEP;

                    if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                        logger.warn("Error during consuming: " + e.getMessage());
                    }
                } finally {
                    try {
                        // Releases the thread's disposables after each consumer. The cast fails
                        // off a ManagedThread, and the catch ignores that.
                        mt = (ManagedThread) Thread.currentThread();
                        mt.releaseDisposables();
                    } catch (Throwable th) {
                        // No care
                    }
                }
            }

            return sc;
        }

        /**
          * Move file to another directory
          *
          * @param file the file being moved around
          * @param dir the destination dir where file is being moved to
          */
        private File moveFileToAnotherDir(File file, File dir) {
            File movedFile = null;

            try {
                String filePath = file.getCanonicalPath();
                // Only the last path element is kept. Example: /in/a/x.txt moved to /work becomes
                // /work/x.txt.
                int offset = filePath.lastIndexOf(File.separatorChar);
                String fileName = filePath.substring(offset + 1);
                String movedFileName = new StringBuffer(dir.getCanonicalPath()).append(File.separatorChar)
                                                                               .append(fileName)
                                                                               .toString();

                movedFile = new File(movedFileName);

                if (file.isFile()) {
                    moveFileTo(file, movedFile);
                } else if (file.isDirectory()) {
                    moveDirTo(file, movedFile);
                }
            } catch (Exception e) {
                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                    logger.warn("Cannot move file!", e);
                }
            }

            // The returned File names the destination even when the move failed. It is null only
            // when a canonical path could not be resolved.
            return movedFile;
        }

        /**
          * Move file to the dest file
          *
          * @param source the source file to be moved
          * @param dest the destination file where source file is being moved to
          */
        private void moveFileTo(File source, File dest) {
            try {
                // Rename is tried first. When it fails, for example across file systems, the bytes
                // are copied and the source is deleted.
                boolean renamed = source.renameTo(dest);

                if (!renamed) {
                    FileInputStream fis = null;
                    BufferedInputStream bis = null;
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    boolean copied = false;

                    try {
                        /* Do raw copy if rename failed */
                        fis = new FileInputStream(source);
                        bis = new BufferedInputStream(fis);
                        fos = new FileOutputStream(dest);
                        bos = new BufferedOutputStream(fos);

                        int readLen;
                        byte[] bytes = new byte[BUFFER_LEN];

                        readLen = bis.read(bytes, 0, BUFFER_LEN);

                        while (-1 != readLen) {
                            bos.write(bytes, 0, readLen);
                            readLen = bis.read(bytes, 0, BUFFER_LEN);
                        }

                        bos.flush();
                        // copied is set only after the final flush, so the source is deleted only
                        // when the whole copy went through. After a failed copy the source stays.
                        copied = true;
                    } catch (Exception ioe) {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
                            if (logger.isDebugEnabled()) {
                                if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
                                    logger.error("Cannot raw copy file: "
                                        + ioe.getMessage(), ioe);
                                }
                            } else if (logger.isEnabledFor(org.apache.log4j.Priority.ERROR)) {
                                logger.error("Cannot raw copy file: "
                                    + ioe.getMessage());
                            }
                        }
                    } finally {
                        // Buffered streams are closed before their underlying streams, and closing
                        // bos flushes anything still buffered.
                        if (null != bos) {
                            try {
                                bos.close();
                            } catch (Exception ce) {
                                // No care
                            }
                        }

                        if (null != fos) {
                            try {
                                fos.close();
                            } catch (Exception ce) {
                                // No care
                            }
                        }

                        if (null != bis) {
                            try {
                                bis.close();
                            } catch (Exception ce) {
                                // No care
                            }
                        }

                        if (null != fis) {
                            try {
                                fis.close();
                            } catch (Exception ce) {
                                // No care
                            }
                        }
                    }

                    /* The source stays when the copy failed */
                    if (copied && !source.delete()) {
                        if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                            logger.warn("Cannot delete file after moving file: "
                                + source);
                        }
                    }
                }
            } catch (Exception e) {
                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                    logger.warn("Cannot move file: " + source + " --> "
                        + dest);
                }
            }
        }

        /**
          * Move dir contents to target dir in appropriate way
          *
          * @param source the source dir to be moved
          * @param dest the destination dir where source dir is being moved to
          */
        private void moveDirTo(File source, File dest) {
            try {
                boolean renamed = source.renameTo(dest);

                if (!renamed) {
                    // When the rename fails, dest is created and each child is moved into it one
                    // by one. Subdirs recurse through moveFileToAnotherDir.
                    dest.mkdirs();

                    File[] subFiles = source.listFiles();
                    int subFileCount = ((null == subFiles) ? 0 : subFiles.length);

                    for (int i = 0; i < subFileCount; i++) {
                        File subSource = subFiles[i];
                        moveFileToAnotherDir(subSource, dest);
                    }

                    // The delete succeeds only on an empty dir, so a source whose children did not
                    // all move stays in place.
                    source.delete();
                }
            } catch (Exception e) {
                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                    logger.warn("Cannot move file: " + source + " --> "
                        + dest);
                }
            }
        }

        /**
          * Whether the listing holds a file the last pass did not process;
          * the files the consumers left in place wait for the next watch.
          *
          * @param processed the files of the last pass (File or FastFile)
          * @param listed the files listed again
          */
        private boolean hasNewFile(Object[] processed, Object[] listed) {
            List processedPaths = new ArrayList();

            // Entries are compared by their toString values, so File and FastFile arrays both
            // work.
            for (int i = 0; (null != processed) && (i < processed.length); i++) {
                processedPaths.add(processed[i].toString());
            }

            for (int i = 0; (null != listed) && (i < listed.length); i++) {
                if (!processedPaths.contains(listed[i].toString())) {
                    return true;
                }
            }

            return false;
        }

        /**
          * To remove the target dir
          *
          * @param dir the target directory
          * @param includeAll TRUE: need remove all other things within the dir /
          * FALSE: just remove the dir
          */
        private boolean removeDir(File dir, boolean includeAll) {
            boolean removed = false;

            try {
                if (includeAll) {
                    File[] files = dir.listFiles();
                    int fileCount = ((null == files) ? 0 : files.length);
                    File file = null;

                    // Depth-first. Stops at the first entry that cannot be removed and returns
                    // false, leaving the remaining entries and the dir itself in place.
                    for (int i = 0; i < fileCount; i++) {
                        file = files[i];

                        if (file.isFile()) {
                            removed = file.delete();
                        } else {
                            removed = removeDir(file, includeAll);
                        }

                        if (!removed) {
                            /* FAILED say no remove succ */
                            return removed;
                        }
                    }
                }

                // With includeAll false, this succeeds only on an empty dir.
                removed = dir.delete();

                return removed;
            } catch (Exception e) {
                if (logger.isEnabledFor(org.apache.log4j.Priority.WARN)) {
                    if (logger.isDebugEnabled()) {
                        logger.warn("Cannot removeDir: " + e.getMessage(), e);
                    } else {
                        logger.warn("Cannot removeDir: " + e.getMessage());
                    }
                }
            }

            return removed;
        }
    } // End of class MainJob
}
