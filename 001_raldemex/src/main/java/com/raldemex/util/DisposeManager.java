package com.raldemex.util;

import java.util.ArrayList;
import java.util.List;

/** Simple class to make cleaning up lots of objects easier. Will dispose all the
 * objects given to it, in the opposite order of how they were given.
 * <p>
 * All resources added to a DisposeManager will be freed up. If you need to dispose
 * one resource earlier and another one later then you can use multiple DisposeManagers.
 */
public class DisposeManager {
	private static final Logger logger = Logger.getLogger(DisposeManager.class);
	
	List<IDisposable> objects = new ArrayList<IDisposable>();

	/** @return the instance added, for convenience */
	public synchronized <T extends IDisposable> T add(T t) { 
		if (t != null) objects.add(t); 
		return t; 
	}

	/** Iterate through objects and call their dispose methods, in reverse order.
	 */
	public synchronized void dispose() {
		for (int i = objects.size() - 1; i >= 0; i--) {
			IDisposable d = objects.get(i);
			if (d != null) try {
				logger.debug("DisposeManager.dispose(): disposing object: " + d);
					d.dispose();
			} catch (Exception e) {
				logger.warn("DisposeManager.dispose(): failed to dispose object \"" + d.getClass() 
					+ "@" + Integer.toHexString(d.hashCode()) + ":", e);
			}
		}
		objects.clear();
	}

	/** A single-method interface for objects that can be passed to
	 * {@link DisposeManager#add(com.raldemex.util.DisposeManager.IDisposable) dm.add()}. */
	public static interface IDisposable {
		public void dispose();
	}
}
