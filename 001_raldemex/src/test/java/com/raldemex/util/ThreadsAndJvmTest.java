/*
 * Exercises the lock, wake-up and shutdown helpers with real threads, and the JVM utilities. The
 * helpers start and awaitWaiting park each thread before the next step, so the order in which
 * threads queue is fixed instead of left to the scheduler. The 20-second timeouts end the polling
 * loops if a thread never reaches the state they wait for.
 */
package com.raldemex.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ThreadsAndJvmTest {

	private static Thread start(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	/**
	 * Polls every 5 ms until the thread is parked in WAITING. A thread in a timed wait, or one
	 * that has finished, never matches, so only the test timeout ends the loop.
	 */
	private static void awaitWaiting(Thread t) throws InterruptedException {
		while (t.getState() != Thread.State.WAITING) Thread.sleep(5);
	}

	@Test(timeout = 20000)
	public void fairMutexHandsOverInArrivalOrderAndIsReentrant() throws Exception {
		FairMutex mutex = new FairMutex("m");
		List<String> order = Collections.synchronizedList(new ArrayList<>());
		// Locking twice sets the hold count to two, so the first unlock below must not release the
		// mutex.
		mutex.lock();
		mutex.lock();
		List<Thread> threads = new ArrayList<>();
		for (String name : new String[] { "a", "b", "c" }) {
			Thread t = start(() -> { mutex.lock(); order.add(name); mutex.unlock(); });
			// Each thread must be parked before the next one starts, which fixes the arrival order
			// a, b, c that the final assertion checks.
			awaitWaiting(t);
			threads.add(t);
		}
		mutex.unlock();
		// If the first unlock wrongly released the lock, a waiter would have run within these 50
		// ms.
		Thread.sleep(50);
		assertTrue("still held once", order.isEmpty());
		mutex.unlock();
		for (Thread t : threads) t.join();
		assertEquals(List.of("a", "b", "c"), order);
		// The main thread no longer holds the mutex, so a further unlock is rejected.
		assertThrows(IllegalStateException.class, mutex::unlock);
	}

	@Test(timeout = 20000)
	public void mostRecentMutexInterruptsTheOlderWaiter() throws Exception {
		InterruptableMostRecentMutex mutex = new InterruptableMostRecentMutex();
		mutex.lockInterruptibly();
		AtomicBoolean firstInterrupted = new AtomicBoolean();
		CountDownLatch secondLocked = new CountDownLatch(1);
		// This waiter never gets the lock. It only records the interrupt, so the join below
		// returns only once the second waiter's arrival has interrupted it.
		Thread first = start(() -> {
			try { mutex.lockInterruptibly(); } catch (InterruptedException e) { firstInterrupted.set(true); }
		});
		awaitWaiting(first);
		// If this waiter were interrupted, it would swallow the exception and never count down,
		// and the final await would fail after ten seconds.
		Thread second = start(() -> {
			try { mutex.lockInterruptibly(); secondLocked.countDown(); mutex.unlock(); } catch (InterruptedException e) { }
		});
		first.join();
		assertTrue(firstInterrupted.get());
		// The second waiter is parked before the unlock, so it gets in by hand-over and not by
		// finding the lock free.
		awaitWaiting(second);
		mutex.unlock();
		assertTrue(secondLocked.await(10, TimeUnit.SECONDS));
	}

	@Test(timeout = 20000)
	public void wakeupHeapAndDisposeManager() throws Exception {
		// With 0 given to the constructor, a target of 0 already counts as reached, and blockUntil
		// returns true without blocking.
		WakeupHeap heap = new WakeupHeap(0);
		assertTrue(heap.blockUntil(0));
		List<Boolean> results = Collections.synchronizedList(new ArrayList<>());
		Thread waiter = start(() -> { try { results.add(heap.blockUntil(5)); } catch (InterruptedException e) { } });
		awaitWaiting(waiter);
		// 4 is below the waiter's target of 5, so the waiter stays queued and size still counts
		// it.
		heap.notify(4);
		assertEquals(1, heap.size());
		heap.notify(5);
		waiter.join();
		assertEquals(List.of(true), results);
		// After stop, blockUntil returns false at once instead of waiting.
		heap.stop();
		assertFalse(heap.blockUntil(10));

		DisposeManager dm = new DisposeManager();
		List<String> disposed = new ArrayList<>();
		dm.add(() -> disposed.add("x"));
		dm.add(() -> disposed.add("y"));
		dm.dispose();
		assertEquals(2, disposed.size());
	}

	/**
	 * Recurses depth times and then parks on the latch. This keeps a thread alive with depth + 1
	 * deepStack frames until the latch is released.
	 */
	private static void deepStack(int depth, CountDownLatch release) {
		if (depth > 0) deepStack(depth - 1, release);
		else try { release.await(); } catch (InterruptedException e) { }
	}

	@Test
	public void jvmHelpers() throws Exception {
		Runnable hook = () -> { };
		JVMUtil.addShutdownHook(hook, "test hook");
		// The true result proves that registering a hook installed the shared HOOK_THREAD with the
		// runtime. It is put back at once so the runtime matches JVMUtil's own record again.
		assertTrue(Runtime.getRuntime().removeShutdownHook(JVMUtil.HOOK_THREAD));
		Runtime.getRuntime().addShutdownHook(JVMUtil.HOOK_THREAD);
		// Removing the only hook also deregisters HOOK_THREAD.
		JVMUtil.removeShutdownHook(hook);
		assertFalse(Runtime.getRuntime().removeShutdownHook(JVMUtil.HOOK_THREAD));
		assertFalse(JVMUtil.HOOK_THREAD.isDaemon());

		assertTrue(JVMUtil.getStackTraceString("  ").contains("jvmHelpers"));
		CountDownLatch release = new CountDownLatch(1);
		// The loop below waits until this thread is deep in deepStack, so the all-threads dump
		// must include its lambda frame.
		Thread deep = start(() -> deepStack(20, release));
		while (deep.getStackTrace().length < 20) Thread.sleep(5);
		assertTrue(JVMUtil.getStackTraceString("  ").contains("lambda$jvmHelpers"));
		release.countDown();
		// Both classes, one of them nested, load from the JUnit jar, so the version comes from
		// that jar's manifest. A test class loaded from a directory has no jar manifest and fails
		// with IOException.
		assertEquals("4.13.2", JVMUtil.getManifestImplementationVersion(Test.class));
		assertEquals("4.13.2", JVMUtil.getManifestImplementationVersion(TemporaryFolder.Builder.class));
		assertThrows(IOException.class, () -> JVMUtil.getManifestImplementationVersion(ThreadsAndJvmTest.class));
		// The jar need not exist, because only the loader's URL list is formatted.
		try (URLClassLoader cl = new URLClassLoader(new URL[] { new File("lib/x.jar").toURI().toURL() })) {
			assertTrue(JVMUtil.getClasspathDisplayStringFromClassLoader(cl).startsWith("classpath with 1 entry:\n\tfile:"));
		}

		ClassLoaderRegistry.put("mine", getClass().getClassLoader());
		assertSame(getClass().getClassLoader(), ClassLoaderRegistry.get("mine"));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(new ArrayList<>(List.of("v"))); }
		try (CustomObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(List.of("v"), in.readObject());
		}
		// Resetting the buffer gives the second object stream a fresh header.
		bytes.reset();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) { out.writeObject(new CompoundRuntimeException("m")); }
		// With a null parent and no URLs this loader finds only bootstrap classes.
		// CompoundRuntimeException therefore cannot be resolved through it, and the exception
		// message names the class.
		try (URLClassLoader empty = new URLClassLoader(new URL[0], null);
				CustomObjectInputStream in = new CustomObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()), empty)) {
			assertEquals(CompoundRuntimeException.class.getName(), assertThrows(ClassNotFoundException.class, in::readObject).getMessage());
		}
	}
}
