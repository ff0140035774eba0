/*
 * Sends each log call either to log4j 2 or to a minimal writer of its own, and asks isSimple()
 * afresh on every call, so the mode can change while instances exist. In simple mode, enabled()
 * maps the log4j level onto LogLevel through toLogLevel() and compares it with threshold(). log()
 * then writes one timestamped line to the stream from simpleOutput(), which all instances share
 * per file name. In log4j mode both filtering and output are left to log4j, and the log4j logger
 * is fetched lazily.
 */
package com.raldemex.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

/**
 * The product's logger. Its implementation is chosen by the RALDEMEX_LOG_IMPL
 * system property: log4j 2 when it is "log4j" (the default), or, when it is
 * "simple" (in any case), a simple writer to the file named by RALDEMEX_LOG_FILE
 * (standard error when that is not set) at the level named by RALDEMEX_LOG_LEVEL
 * (default INFO).
 * <p>
 * The properties are read when a message is logged, so they may be set after
 * the logger has been created.
 */
public class Logger implements ILogger
{
	/**
	 * Custom log4j levels: in log4j a lower intLevel is more severe, so CRIT at 50 ranks above
	 * FATAL (100), and FORCE at 10 ranks above both.
	 */
	private static final Level CRIT = Level.forName("CRIT", 50);
	private static final Level FORCE = Level.forName("FORCE", 10);

	private final String name;
	/**
	 * Set by setThreshold() in simple mode; once it is non-null it overrides RALDEMEX_LOG_LEVEL.
	 */
	private LogLevel simpleThreshold = null;

	protected Logger(String name)
	{
		this.name = name;
	}

	/**
	 * Builds a new instance on each call, named after the class's fully qualified name.
	 */
	public static Logger getLogger(Class<?> c)
	{
		return new Logger(c.getName());
	}

	private static boolean isSimple()
	{
		return "simple".equalsIgnoreCase(System.getProperty("RALDEMEX_LOG_IMPL", "log4j"));
	}

	private org.apache.logging.log4j.Logger log4jLogger = null;

	/** The log4j logger, looked up on first use so that log4j is configured only once it is needed. */
	private org.apache.logging.log4j.Logger log4j()
	{
		if (log4jLogger == null) log4jLogger = LogManager.getLogger(name);
		return log4jLogger;
	}

	private LogLevel threshold()
	{
		if (simpleThreshold != null) return simpleThreshold;
		try {
			// The property is trimmed and upper-cased, so "warn" selects WARN; an unknown name
			// falls back to INFO instead of failing.
			return LogLevel.valueOf(System.getProperty("RALDEMEX_LOG_LEVEL", "INFO").trim().toUpperCase());
		} catch (IllegalArgumentException e) {
			return LogLevel.INFO;
		}
	}

	/** Maps a log4j level onto the product's levels for the simple logger. */
	private static LogLevel toLogLevel(Level level)
	{
		// Checks run from most to least severe because isMoreSpecificThan also holds for every
		// more severe level. CRIT (50) would pass the FATAL test, so it must be caught first. A
		// level of 250 fails the FATAL and ERROR tests and maps to WARN. FORCE yields null, which
		// enabled() reads as always on.
		if (level == FORCE) return null;
		if (level == CRIT) return LogLevel.CRIT;
		if (level.isMoreSpecificThan(Level.FATAL)) return LogLevel.FATAL;
		if (level.isMoreSpecificThan(Level.ERROR)) return LogLevel.ERROR;
		if (level.isMoreSpecificThan(Level.WARN)) return LogLevel.WARN;
		if (level.isMoreSpecificThan(Level.INFO)) return LogLevel.INFO;
		return LogLevel.DEBUG;
	}

	private boolean enabled(Level level)
	{
		if (!isSimple()) return log4j().isEnabled(level);
		LogLevel threshold = threshold();
		LogLevel logLevel = toLogLevel(level);
		// FORCE is written whatever the threshold is, even OFF.
		if (logLevel == null) return true;
		// toLogLevel maps TRACE to DEBUG, so without this check trace messages would follow the
		// DEBUG threshold.
		if (level == Level.TRACE) return false; // the simple logger has no trace level
		// OFF turns off everything else; otherwise a level is on when its ordinal in LogLevel is
		// not above the threshold's.
		return threshold != LogLevel.OFF && logLevel.ordinal() <= threshold.ordinal();
	}

	private void log(Level level, String message, Throwable t)
	{
		// In log4j mode, level filtering is left entirely to log4j.
		if (!isSimple()) {
			log4j().log(level, message, t);
			return;
		}
		if (!enabled(level)) return;
		// Locking the shared stream keeps a line and its stack trace together when threads log at
		// once. A new SimpleDateFormat is made per call because instances are not safe to share
		// between threads.
		PrintStream out = simpleOutput();
		synchronized (out) {
			out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + level.name() + " ["
					+ Thread.currentThread().getName() + "] - " + name + " - " + message);
			if (t != null) t.printStackTrace(out);
			out.flush();
		}
	}

	/**
	 * Open streams keyed by file name and shared by all Logger instances; guarded by synchronizing
	 * on the map itself.
	 */
	private static final Map<String, PrintStream> simpleFiles = new HashMap<String, PrintStream>();

	private static PrintStream simpleOutput()
	{
		// An unset or empty RALDEMEX_LOG_FILE means standard error.
		String file = System.getProperty("RALDEMEX_LOG_FILE", "");
		if (file.isEmpty()) return System.err;
		synchronized (simpleFiles) {
			PrintStream out = simpleFiles.get(file);
			if (out == null) {
				try {
					// Opened in append mode with auto-flush, in the charset I18N reports.
					out = new PrintStream(new FileOutputStream(file, true), true, I18N.getCharset().name());
				} catch (IOException e) {
					System.err.println("ERROR: Cannot open log file \"" + file + "\", logging to standard error: " + e);
					out = System.err;
				}
				// The result is cached even when it fell back to standard error, so a file that
				// cannot be opened is reported once rather than on every message.
				simpleFiles.put(file, out);
			}
			return out;
		}
	}

	@Override
	public void setThreshold(String s)
	{
		// In simple mode an unknown name makes valueOf throw IllegalArgumentException, unlike
		// threshold(). In log4j mode Level.toLevel falls back to INFO, and the level is set on the
		// log4j logger of this name.
		if (isSimple()) simpleThreshold = LogLevel.valueOf(s.trim().toUpperCase());
		else Configurator.setLevel(name, Level.toLevel(s, Level.INFO));
	}

	/**
	 * Each query passes its log4j level to enabled(), so the simple-mode rules apply exactly as
	 * they do when logging.
	 */
	@Override public boolean traceEnabled() { return enabled(Level.TRACE); }
	@Override public boolean debugEnabled() { return enabled(Level.DEBUG); }
	@Override public boolean infoEnabled() { return enabled(Level.INFO); }
	@Override public boolean warnEnabled() { return enabled(Level.WARN); }
	@Override public boolean errorEnabled() { return enabled(Level.ERROR); }
	@Override public boolean fatalEnabled() { return enabled(Level.FATAL); }
	@Override public boolean critEnabled() { return enabled(CRIT); }
	@Override public boolean forceEnabled() { return enabled(FORCE); }

	/**
	 * All overloads go through log(); a null Throwable prints no stack trace.
	 */
	@Override public void trace(String message) { log(Level.TRACE, message, null); }
	@Override public void trace(String message, Throwable t) { log(Level.TRACE, message, t); }
	@Override public void debug(String message) { log(Level.DEBUG, message, null); }
	@Override public void debug(String message, Throwable t) { log(Level.DEBUG, message, t); }
	@Override public void info(String message) { log(Level.INFO, message, null); }
	@Override public void info(String message, Throwable t) { log(Level.INFO, message, t); }
	@Override public void warn(String message) { log(Level.WARN, message, null); }
	@Override public void warn(String message, Throwable t) { log(Level.WARN, message, t); }
	@Override public void error(String message) { log(Level.ERROR, message, null); }
	@Override public void error(String message, Throwable t) { log(Level.ERROR, message, t); }
	@Override public void fatal(String message) { log(Level.FATAL, message, null); }
	@Override public void fatal(String message, Throwable t) { log(Level.FATAL, message, t); }
	@Override public void crit(String message) { log(CRIT, message, null); }
	@Override public void crit(String message, Throwable t) { log(CRIT, message, t); }
	@Override public void force(String message) { log(FORCE, message, null); }
	@Override public void force(String message, Throwable t) { log(FORCE, message, t); }
}
