package com.raldemex.util;

/**
 * The log levels used by the Raldemex engine.
 *
 */
public enum LogLevel {
	/** Completely disable logging for this message class (not recommended) */
	OFF,
	/** Unrecoverable errors that can not be handled */
	CRIT,
	/** Fatal problem handling a particular item of data */
	FATAL,
	/** Error, which may be recoverable */
	ERROR,
	/** Warning/alerts of incorrect usage of Raldemex or possible problems */
	WARN,
	/** Informational messages regarding actions, typically regarding configuration and system start/stop */
	INFO,
	/** Debug messages, which may contain extra details (such as message payloads on receipt) or information on normal/expected operation */
	DEBUG;
}
