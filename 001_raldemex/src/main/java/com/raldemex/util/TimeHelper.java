package com.raldemex.util;

/**
 * This class and its static getInstance method can be used in place of the 
 * usual static methods on Thread and System with the same name to help with 
 * unit tests. See {@link #setTestInstance(TimeHelper)} and {@link #setDefaultInstance()} for more details.
 *
 */
public abstract class TimeHelper
{
	private static final Logger LOGGER = Logger.getLogger(TimeHelper.class);

	// Methods that correspond to those on System

	/** Equivalent to {@link System#currentTimeMillis()}. */
	public abstract long currentTimeMillis();

	/** Equivalent to {@link System#nanoTime()}. */
	public abstract long nanoTime();

	// Methods that correspond to those on Thread

	/** Equivalent to {@link Thread#sleep(long)}, but must add a description 
	 * that will identify the reason for the sleep in debug log files. */
	public abstract void sleep(long millis, String description) throws InterruptedException;

	/** Perform a Thread.sleep() that specifies a reason. 
	 * 
	 * @return true if the sleep completed normally or false if an InterruptedException occurs.
	 */
	public final boolean trySleep(long millis, String description) {
		try {
			sleep(millis, description);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}
	
	/**
	 * Equivalent to <code>myObject.wait(millis)</code>, but must add a
	 * description that will identify the reason for the wait in debug log
	 * files.
	 * 
	 * @throws InterruptedException
	 */
	public abstract void wait(Object lockObject, long millis, String description) throws InterruptedException;
	
	/**
	 * Perform a <code>myObject.wait(...)</code> that specifies a reason. 
	 * 
	 * @return true if the wait completed normally or false if an InterruptedException occurs.
	 */
	public final boolean tryWait(Object lockObject, long millis, String description) {
		try {
			wait(lockObject, millis, description);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Wait for the specified thread to die.
	 * 
	 * @param thread the thread.
	 * @param timeoutMs the timeout.
	 * @param description the description. 
	 * @throws InterruptedException if an InterruptException occurs.
	 */
	public abstract void join(Thread thread, long timeoutMs, String description) throws InterruptedException;
	
	/**
	 * Wait for the specified thread to die.
	 * 
	 * @param thread the thread.
	 * @param timeoutMs the timeout.
	 * @param description the description. 
	 * @return true if the thread completed normally or false if it timed out or an InterruptedException occurs.
	 */
	public final boolean tryJoin(Thread thread, long timeoutMs, String description) {
		try {
			join(thread, timeoutMs, description);
			return thread.getState() == Thread.State.TERMINATED;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			LOGGER.debug("Join of thread \""+thread.getName()+"\" was aborted due to waiting thread being interrupted");
			return false;
		}
	}

	

	/**
	 * <p>
	 * Obtains the instance of TimeHelper that should be used to control the
	 * clocks and sleeps within this JVM.
	 * </p>
	 * <p>
	 * It is expected that unit tests will replace the instance with a mock and
	 * manipulate the apparent current time and sleeps to test timeouts and
	 * timer logic in their code.
	 * </p>
	 * 
	 * @return the instance of TimeHelper to use.
	 */
	public static TimeHelper getInstance() {
		return instance;
	}

	private static volatile TimeHelper instance = new DefaultTimeHelper();

	/**
	 * Set the default instance which uses regular system time methods.
	 */
	public static void setDefaultInstance() {
		instance = new DefaultTimeHelper();
	}

	/** Installs a non-default test instance of this class.
	 * Typically the first method called in a test case's startup. 
	 * 
	 * Inadvisable to change the (singleton) instances if components created in 
	 * the old one are relying on its behaviour because it may cause timeouts 
	 * or waits to never finish/occur. 
	 */
	public static <T extends TimeHelper> T setTestInstance(T fakeTimeHelper) {
		instance = fakeTimeHelper;
		return fakeTimeHelper;
	}

	/** A trivial delegate implementation that uses the regular system methods. */
	private static class DefaultTimeHelper extends TimeHelper {

		private final boolean debugEnabled = LOGGER.debugEnabled();
		
		@Override
		public final long currentTimeMillis() {
			return System.currentTimeMillis();
		}

		@Override
		public final long nanoTime() {
			return System.nanoTime();
		}

		@Override
		public final void sleep(long millis, String description) throws InterruptedException {
			if (debugEnabled)
				LOGGER.debug("TimeHelper sleep("+millis+"): "+description);
			Thread.sleep(millis);
		}

		@Override
		public final void wait(Object lockObject, long millis, String description) throws InterruptedException {
			lockObject.wait(millis);
		}
		
		@Override
		public final void join(Thread thread, long millis, String description) throws InterruptedException {
			if (debugEnabled)
				LOGGER.debug("TimeHelper join("+thread+", "+millis+"): "+description);
			if (thread!=null) {
				thread.join(millis);
			}
		}
	}

}
