package com.raldemex.util;

import java.util.Iterator;
import java.util.LinkedList;

/** Lets threads block until a notified value reaches the value they wait for.
 */
public class WakeupHeap {
	
	private final static Logger logger = Logger.getLogger(WakeupHeap.class);
	
	long lastNotified;
	boolean stopping = false;
	private static class WakeupHeapEntry {
		final long n;
		boolean woken = false; // set, under the entry's lock, when notify or stop releases the waiter
		public WakeupHeapEntry(long n)     { this.n = n; }
	}
	final LinkedList<WakeupHeapEntry> heap = 
		new LinkedList<WakeupHeapEntry>();

	public WakeupHeap(long initial) {
		lastNotified = initial;
	}
	
	public synchronized int size() {
		return heap.size();
	}
	public synchronized boolean isEmpty() {
		return heap.isEmpty();
	}

	public synchronized boolean isStopping() {
		return stopping;
	}
	
	public synchronized void notify(long n) {
		if (lastNotified < n) lastNotified = n;
		while (!heap.isEmpty() && n >= heap.getFirst().n) {
			WakeupHeapEntry whe = heap.getFirst();
			synchronized(whe) { whe.woken = true; whe.notifyAll(); }
			heap.removeFirst();
		}
	}

	// returns false if no longer active
	public boolean blockUntil(long n) throws InterruptedException {
		WakeupHeapEntry whe = new WakeupHeapEntry(n);
		synchronized (whe) {
			// hold lock to make sure it stays in lock order
			synchronized (this) {
				if (stopping)   { return false; }
				// if already woken, return straight away
				if (n <= lastNotified) return true;
				// bore into the list and find where to place it
				int i = 0;
				Iterator<WakeupHeapEntry> it = heap.iterator();
				while (i < heap.size() && it.next().n < n) i++;
				heap.add(i, whe);
			}
			while (!whe.woken) whe.wait(); // a spurious wakeup waits again
		}
		synchronized (this) {
			return (!stopping);
		}
	}
	
	public synchronized void stop() {
		logger.debug("WakeupHeap.stop()");
		stopping = true;
		Iterator<WakeupHeapEntry> it = heap.iterator();
		while (it.hasNext()) {
			WakeupHeapEntry whe = it.next();
			synchronized (whe) {
				whe.woken = true;
				whe.notifyAll();
			}
		}
		while (!heap.isEmpty()) heap.removeLast();
		
	}

}
