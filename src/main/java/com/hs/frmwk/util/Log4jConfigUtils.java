package com.hs.frmwk.util;

import java.io.IOException;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class Log4jConfigUtils {

	private Log4jConfigUtils() {
		super();
	}

	/**
	 * Configure Log4j. With the default log level "INFO" and the default pattern
	 * layout, and the standard output.
	 */
	public static void configure() {
		Log4jConfigUtils.configure("INFO", null, null, false);
	}

	/**
	 * Configure Log4j. With specified log level and the default pattern layout,
	 * and the standard output.
	 * 
	 * @param level
	 *            log level: DEBUG, WARN, ERROR, FATAL, ALL, OFF.
	 */
	public static void configure(String level) {
		Log4jConfigUtils.configure(level, null, null, false);
	}

	/**
	 * Configure Log4j.
	 * 
	 * @param level
	 *            log level: DEBUG, WARN, ERROR, FATAL, ALL, OFF.
	 * @param format
	 *            conversion pattern of the log. for example:
	 *            "%r [%t] %p %c %x - %m%n".
	 * @param filePath
	 *            the path of the log file.
	 * @param appendMode
	 *            <code>true</code> in append mode, <code>false</code>
	 *            otherwise.
	 */
	public static void configure(
			String level,
			String format,
			String filePath,
			boolean appendMode) {
		// A null or empty format falls back to the pattern shown in the javadoc above.
		if (null == format || "".equals(format)) {
			format = "%r [%t] %p %c %x - %m%n";
		}
		Layout layout = new PatternLayout(format);
		Appender appender = null;

		if (null == filePath || "".equals(filePath)) {
			// A null or empty filePath logs to standard output.
			appender = new ConsoleAppender(layout);
		} 
		else {
			try {
				appender =
						new FileAppender(layout, filePath, appendMode);
			}
			catch (IOException e) {
				// A file that cannot be opened does not stop configuration: logging goes to the
				// console and the path is reported on standard error.
				System.err.println("Cannot open file: " + filePath);
				appender = new ConsoleAppender(layout);
			}
		}

		Logger root = Logger.getRootLogger();
		// Each call adds another appender to the root logger, so a second call prints every line
		// twice unless resetConfiguration runs first.
		root.addAppender(appender);
		// Level names match case-insensitively. Null, "INFO" and anything unrecognised give INFO.
		Level lvl = Level.INFO;
		if ("DEBUG".equalsIgnoreCase(level)) {
			lvl = Level.DEBUG;
		}
		else if ("WARN".equalsIgnoreCase(level)) {
			lvl = Level.WARN;
		}
		else if ("ERROR".equalsIgnoreCase(level)) {
			lvl = Level.ERROR;
		}
		else if ("FATAL".equalsIgnoreCase(level)) {
			lvl = Level.FATAL;
		}
		else if ("ALL".equalsIgnoreCase(level)) {
			lvl = Level.ALL;
		}
		else if ("OFF".equalsIgnoreCase(level)) {
			lvl = Level.OFF;
		}

		root.setLevel(lvl);
	}

	/**
	 * Resets the log4j configurations.
	 */
	public static void resetConfiguration() {
		LogManager.resetConfiguration();
	}
}
