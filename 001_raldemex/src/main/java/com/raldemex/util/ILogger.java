/*
 * Declares a logging contract with eight levels, each offering an enabled check and message
 * methods with and without a Throwable, plus a threshold setter that takes its level as a String.
 */
package com.raldemex.util;

public interface ILogger
{
	void setThreshold(String s);

	/**
	 * Callers can check these queries before building a costly message.
	 */
	boolean traceEnabled();

	boolean debugEnabled();

	boolean infoEnabled();

	boolean warnEnabled();

	boolean errorEnabled();

	boolean fatalEnabled();
	
	boolean critEnabled();
	
	boolean forceEnabled();

	void trace(String message);

	void trace(String message, Throwable t);

	void debug(String message);

	void debug(String message, Throwable t);

	void info(String message);

	void info(String message, Throwable t);

	void warn(String message);

	void warn(String message, Throwable t);

	void error(String message);

	void error(String message, Throwable t);

	void fatal(String message);

	void fatal(String message, Throwable t);

	void crit(String message);

	void crit(String message, Throwable t);

	void force(String message);

	void force(String message, Throwable t);
}
