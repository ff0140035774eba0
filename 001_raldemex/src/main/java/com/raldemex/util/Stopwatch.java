package com.raldemex.util;

import java.util.Locale;

/**
 * Utility class for measuring wallclock duration in the
 * form of how many milliseconds it took to run some arbitrary
 * task. 
 * </p> e.g.
 * <tt><pre> 
 * Stopwatch stopwatch = new Stopwatch();
 * // Long running operation here
 * stopwatch.stop();
 * LOGGER.info("Time taken: " + stopwatch.formatElapsedMillis()); 
 * </pre></tt> 
 *  
 * You may use the {@link #getElapsedMillis()} method
 * at any stage during an operation to find out how long 
 * has elapsed.
 *
 */ 
public class Stopwatch {
	private final TimeHelper time = TimeHelper.getInstance();
	/**
	 * The time at which we started measuring.
	 */
	private final long startTime;
	/**
	 * The time at which we stopped measuring.
	 */
	private long endTime;
	
	/**
	 * Constructs a {@link Stopwatch} and starts
	 * measuring wall-clock time. 
	 */
	public Stopwatch() {
		startTime = time.currentTimeMillis();
	}
	
	/**
	 * Stops the {@link Stopwatch} measuring wall-clock time.
     */
	public void stop() {
		endTime = time.currentTimeMillis();
	}

	/**
	 * Return number of millis that have elapsed since starting the
	 * {@link Stopwatch}. 
	 */
	
	public long getElapsedMillis() {
		if(endTime == 0) { // Not stopped yet
			return time.currentTimeMillis() - startTime;		
		} else {
			return endTime - startTime;
		}
	}
	
	/**
	 * Returns the number of millis that have elapsed since starting
	 * this {@link Stopwatch} formatted for readability, e.g. <tt>"1,234 ms"</tt>.
	 */
	public String formatElapsedMillis() {
		return formatAsElapsedMillis(getElapsedMillis());
	}
	
	/**
	 * Returns the number of seconds that have elapsed since starting
	 * this {@link Stopwatch} formatted for readability, e.g. <tt>"1.2 s"</tt>.
	 * <p>
	 * This is appropriate for the case when durations measured can be
	 * expected to exceed a second. 
	 */
	public String formatElapsedSeconds() {
		return formatAsElapsedSeconds(getElapsedMillis());		
	}

	/**
	 * Formats the passed elapsed time in millis for readability.
	 *  
	 * @param millis The time in milliseconds to format.
	 * @return The formatted time.
	 */
	public static String formatAsElapsedMillis(long millis) {
		return String.format(Locale.US, "%,d ms", millis);
	}
	
	/**
	 * Formats the passed elapsed time in seconds for readability.
	 *
	 * @param millis The time in milliseconds to format.
	 * @return The formatted time.
	 */
	public static String formatAsElapsedSeconds(long millis) {
		// One decimal place
		return String.format(Locale.US, "%,.1f s", millis/1000d);
	}
}
