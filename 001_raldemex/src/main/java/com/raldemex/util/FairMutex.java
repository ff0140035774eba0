package com.raldemex.util;

import java.util.LinkedList;
import java.util.Queue;

/**
 * This class is similar to Mutex but ensures that when the mutex becomes free
 * the next thread to be allowed access is the one that has been waiting the
 * longest, in the order in which the threads called lock.
 * <p>
 * To enable debug logging add the "-DFairMutex.logDebug=true" system property.
 */
public class FairMutex extends Mutex {

	/**
	 * A mutex with an arbitrary string as a name to essentially indicate which
	 * locks are held by which classes and/or methods.
	 */
	public FairMutex(String name) {
		super(name);
	}

	/**
	 * A mutex without a name.
	 */
	public FairMutex() {
		super();
	}

	/**
	 * The ordered queue of threads used to ensure that threads obtain a lock in
	 * the order in which they tried to get the lock.
	 */
	protected final Queue<Thread> waiters = new LinkedList<Thread>();
	
	// Statics
	private static final Logger LOGGER = Logger.getLogger(FairMutex.class);
	private static final String SYSTEMPROPERTYNAME_LOG_DEBUG = "FairMutex.logDebug";
	private static final boolean LOG_DEBUG;
	static {
		String logDebugValue = System.getProperty(SYSTEMPROPERTYNAME_LOG_DEBUG, Boolean.toString(false));
		LOG_DEBUG = Boolean.parseBoolean(logDebugValue);
		LOGGER.debug("FairMutex.<static init> - LOG_DEBUG: "+ LOG_DEBUG);
	}
	
	/**
	 * Waits until this mutex is free. Call the {@link Mutex#unlock()} to free
	 * up the mutex. If this thread ends up waiting, it will be allowed access
	 * next in the order in which it called lock relative to all other threads'
	 * calls.
	 */
	@Override
	synchronized public void lock() {
		if (currentHolder == Thread.currentThread()) {
			referenceCount++;
			if (LOG_DEBUG) {
				LOGGER.debug("FairMutex.lock() - Thread \"" + Thread.currentThread() + "\" already owns lock for " + this + " incremented referenceCount to: "
								+ referenceCount, new Throwable());
			}
			return;
		}
		Thread me = Thread.currentThread();
		waiters.add(me);
		if (LOG_DEBUG) {
			LOGGER.debug("FairMutex.lock() - Thread \"" + Thread.currentThread() + "\" locking " + this, new Throwable());
		}

		while (currentHolder != null || waiters.peek() != me) {
			if (LOG_DEBUG) {
				LOGGER.debug("FairMutex.lock() - Thread \"" + Thread.currentThread() + "\" waiting for mutex " + this + " held by \"" + currentHolder
								+ "\", referenceCount: " + referenceCount + " me=" + me +  " waiters="  + waiters +  " waiters.peek = " + waiters.peek());
			}
			try {
				wait();
			} catch (InterruptedException ie) {
				LOGGER.debug("FairMutex.lock(): ignoring thread interrupt");
			}
		}
		waiters.remove();

		if (LOG_DEBUG) {
			LOGGER.debug("FairMutex.lock() - Thread \"" + Thread.currentThread() + "\" locked " + this, new Throwable());
		}
		currentHolder = Thread.currentThread();
		referenceCount = 1;

	}
}
