package com.raldemex.util.concurrent;

import com.raldemex.util.Logger;

/**
 * A named thread whose work is done by {@link #call()}; an exception thrown
 * from it is logged rather than lost. The thread is not started by its
 * constructor.
 */
public class RaldemexThread extends Thread {

	private static final Logger logger = Logger.getLogger(RaldemexThread.class);

	/**
	 * @param name the thread name
	 * @param daemon whether this is a daemon thread
	 * @param logExceptionsAsErrors if true an exception from {@link #call()} is logged
	 * as an error, otherwise as a warning
	 */
	public RaldemexThread(String name, boolean daemon, boolean logExceptionsAsErrors) {
		super(name);
		setDaemon(daemon);
		this.logExceptionsAsErrors = logExceptionsAsErrors;
	}

	private final boolean logExceptionsAsErrors;

	/** The work of this thread; override it. */
	public void call() throws Exception {
	}

	@Override
	public void run() {
		try {
			call();
		} catch (Exception e) {
			String message = "Exception in thread " + getName() + ": ";
			if (logExceptionsAsErrors) logger.error(message, e);
			else logger.warn(message, e);
		}
	}
}
