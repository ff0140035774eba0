package com.raldemex.util;

/**
 * A re-entrant mutex: the thread holding it may lock it again, and must call
 * {@link #unlock()} once for each call to {@link #lock()} before another
 * thread can obtain it.
 */
public class Mutex {

	/** The thread currently holding this mutex, or null if it is free. */
	protected Thread currentHolder = null;

	/** How many times the current holder has locked this mutex. */
	protected int referenceCount = 0;

	private final String name;

	/**
	 * A mutex with an arbitrary string as a name to indicate which locks
	 * are held by which classes and/or methods.
	 */
	public Mutex(String name) {
		this.name = name;
	}

	/**
	 * A mutex without a name.
	 */
	public Mutex() {
		this(null);
	}

	/**
	 * Waits until this mutex is free, then takes it for the current thread.
	 */
	synchronized public void lock() {
		Thread me = Thread.currentThread();
		while (currentHolder != null && currentHolder != me) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// keep waiting, as FairMutex does
			}
		}
		currentHolder = me;
		referenceCount++;
	}

	/**
	 * Releases one lock held by the current thread; once every lock has been
	 * released the mutex is free and all waiting threads are woken.
	 *
	 * @throws IllegalStateException if the current thread does not hold this mutex
	 */
	synchronized public void unlock() {
		if (currentHolder != Thread.currentThread()) {
			throw new IllegalStateException("Thread \"" + Thread.currentThread() + "\" cannot unlock " + this + " held by \"" + currentHolder + "\"");
		}
		if (--referenceCount == 0) {
			currentHolder = null;
			notifyAll();
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + (name == null ? "" : "[" + name + "]");
	}
}
