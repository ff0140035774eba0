package com.raldemex.util;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Utils for detecting whether another instance is already running.
 *
 */
public class InstanceUtils {

	private static final Logger logger = Logger.getLogger(InstanceUtils.class);

	/**
	 * Checks if the GUI is already running by locking the given file
	 * @param lockFile The lock file
	 * @return true if the GUI is detected as already running
	 */
	public static boolean isAlreadyRunning(File lockFile) {
		FileChannel lockChannel = null;
		FileLock lock = null;
		logger.debug("InstanceUtils.isAlreadyRunning()");

		try {
			logger.info("InstanceUtils.isAlreadyRunning(): checking lock file \""+lockFile.getAbsolutePath()+"\"");				
			lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();
			
			// Try to lock in the same JVM
			try {
				lock = lockChannel.tryLock();
			} catch (OverlappingFileLockException e) {
				logger.error("InstanceUtils.isAlreadyRunning(): lock file \"" + lockFile.getAbsolutePath() +
				 "\" indicates that GUI is already running. If GUI is not in fact running, please delete this file.");
				try {
					lockChannel.close();
				} catch (Exception e2) {}
				return true;
			}

			if (lock == null) {
				// Cannot lock, one exists in another JVM
				logger.error("InstanceUtils.isAlreadyRunning(): could not acquire lock on file \"" + lockFile.getAbsolutePath() +
				 "\". If GUI is not running, please delete this file.");
				try {
					lockChannel.close();
				} catch (Exception e) {}
				return true;
			}
						
			// hook to auto clean up if the JVM ends gracefully
			final FileChannel lockChannelF = lockChannel;
			final FileLock lockF = lock;
			Thread shutdownHookThread = new Thread() {
				public void run() {
					logger.info("InstanceUtils.isAlreadyRunning(): entering shutdown hook");
					try {
						lockF.release();
					} catch (Exception e) {}
					try {
						lockChannelF.close();
					} catch (Exception e) {}
					logger.info("InstanceUtils.isAlreadyRunning() shutdown hook: deleting lock file");
					try {
						lockFile.delete();
					} catch (Exception e) {}
					logger.info("InstanceUtils.isAlreadyRunning(): leaving shutdown hook");
				};
			};
			shutdownHookThread.setName("isAlreadyRunning() Shutdown Hook");
			Runtime.getRuntime().addShutdownHook(shutdownHookThread);
						
			logger.info("InstanceUtils.isAlreadyRunning(): not already running");			

			return false;

		} catch (Exception e) {
		// Couldn't create or lock the file, so it's safest to assume that one already exists
			logger.error("InstanceUtils.isAlreadyRunning(): error locking file \"" + lockFile.getAbsolutePath() + 
			 "\". If GUI is not running, please delete this file.", e);
			try {
				if (lock != null) lock.release();
			} catch (Exception e2) {}
			try {
				if (lockChannel != null) lockChannel.close();
			} catch (Exception e2) {}
			return true;
		}
	}

}
