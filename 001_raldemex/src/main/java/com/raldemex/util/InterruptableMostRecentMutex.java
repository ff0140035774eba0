package com.raldemex.util;

/**
 * A mutex that only allows one waiter in the "waiting" queue.
 * This is made by adding another "waiting" queue of size 1.
 * Only one single thread is allowed to wait only for one single time.
 * If it is already waiting, and another thread tries to wait, then the first one gets interrupted
 */
public class InterruptableMostRecentMutex {
	private static final Logger logger = Logger.getLogger(InterruptableMostRecentMutex.class);

	protected Thread executing;
	protected Thread waiting;

	public synchronized void lockInterruptibly() throws InterruptedException {
		Thread currentThread = Thread.currentThread();
		logger.debug("InterruptableMostRecentMutex.lock(): waiting for lock");
		try {
			if (executing != null) {
				if (waiting != null) {
					waiting.interrupt();
				}

				waiting = currentThread;

				while (executing != null && waiting == currentThread)
					wait();
				if (waiting != currentThread)
					throw new InterruptedException("Current thread is no longer allowed to wait for this lock");
			}

			executing = currentThread;
			waiting = null;
			logger.debug("InterruptableMostRecentMutex.lock(): acquired lock");

		} catch (InterruptedException e) {
			logger.debug("InterruptableMostRecentMutex.lock(): aborting wait for lock due to interruption");
			if (waiting == currentThread)
				waiting = null;
			throw e;
		}
	}

	public synchronized void unlock() {
		if (executing != Thread.currentThread())
			throw new RuntimeException("Thread \"" + Thread.currentThread()
					+ "\" is trying to unlock a thread queue held by \"" + executing + "\"");
		logger.debug("InterruptableMostRecentMutex.unlock(): unlocking thread");
		executing = null;
		notifyAll();
	}

	public synchronized void interrupt() {
		logger.debug("InterruptableMostRecentMutex.interrupt()");
		if (executing != null)
			executing.interrupt();
		if (waiting != null)
			waiting.interrupt();
	}
}
