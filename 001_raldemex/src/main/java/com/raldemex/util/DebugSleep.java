package com.raldemex.util;

/** 
 * Hook for a debug sleep; currently does nothing.
 */
public class DebugSleep {

	private static final Logger LOGGER = Logger.getLogger(DebugSleep.class);
	
	/** 
	 * Does nothing; the arguments name the variable and the number of
	 * milliseconds of a debug sleep.
	 */
	public static void DEBUG_SLEEP(String var, long ms)
	{
	}

}
