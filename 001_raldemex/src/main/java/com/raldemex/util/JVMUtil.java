package com.raldemex.util;

import com.raldemex.util.concurrent.RaldemexThread;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;

/**
* Utility logic around accessing Java internals.
*/
public class JVMUtil {

	private static final Logger logger = Logger.getLogger(JVMUtil.class);

	private static boolean DISABLE_SHUTDOWN_HOOKS = Boolean.getBoolean("com.raldemex.util.DISABLE_SHUTDOWN_HOOKS");
	
	JVMUtil() {} // avoid accidental subclassing
	
	final static Thread HOOK_THREAD = new RaldemexThread("RaldemexShutdownHookThread", false, false) {
			@Override
			public void call() throws Exception {
				logger.debug("Raldemex shutdown hooks - starting");
				List<Map.Entry<Runnable, String>> items = new ArrayList<Map.Entry<Runnable, String>>();
				
				synchronized (hooks) {
					for (Map.Entry<Runnable, String> e: hooks.entrySet()) items.add(e);
					hookAdded = false;
				}
				
				if (items.size()>10) logger.warn("Raldemex shutdown hook has "+items.size()+" hooks to execute: "+items.get(0)+", "+items.get(1)+", "+items.get(2)+", ...");
				for (Map.Entry<Runnable,String> e: items) {
					logger.debug("Raldemex shutdown hook - "+e.getValue()+" ("+e.getKey()+")");
					try {
						e.getKey().run();
					} catch (Exception ex) {
						logger.warn("Exception while running shutdown hook for '"+e.getValue()+"': ", ex);
					}
				}
				logger.debug("Raldemex shutdown hooks - done ("+items.size()+" hooks registered)");
			}
	};
	
	/** Add a hook that will be executed if and when the process shuts down.
	 * 
	 * This is the same as {@link Runtime#addShutdownHook(Thread)} except that it allows for more than one callback to 
	 * be registered for each thread (avoiding an IllegalArgumentException if multiple callbacks are added) and allows 
	 * us to later remove the callbacks.
	 * 
	 * @param runnable a hook to run
	 * @param displayName a human readable name for use in logging
	 */
	public static void addShutdownHook(Runnable runnable, String displayName) {
		if (DISABLE_SHUTDOWN_HOOKS) return;
		synchronized (hooks) {
			if (!hookAdded) Runtime.getRuntime().addShutdownHook(HOOK_THREAD);
			hookAdded = true;
			hooks.put(runnable, displayName);
		}
	}

	/** Remove a shutdown hook that was previously added using {@link #addShutdownHook(Runnable, String)}.
	 *  
	 * @param runnable the hook to remove
	 */
	public static void removeShutdownHook(Runnable runnable) {
		synchronized (hooks) {
			hooks.remove(runnable);
			if (hookAdded && hooks.isEmpty()) {
				Runtime.getRuntime().removeShutdownHook(HOOK_THREAD);
				hookAdded = false;
			}
		}
	}
	
	private static boolean hookAdded = false;
	private final static Map<Runnable, String> hooks = new LinkedHashMap<Runnable, String>();

	
	/** Logs the stack traces of all threads in this JVM as a warning.
	 */ 
	public static void logStackTrace() {
		if (logger.warnEnabled()) logger.warn("Stack trace: \n\n"+getStackTraceString("\t"));
	}
	
	/**
	 * @param linePrefix A line prefix to include before each line of the stack traces, can be null.
	 * @return The entire thread stack trace for the current JVM as a single string.
	 */ 
	public static String getStackTraceString(String linePrefix) {
		if (linePrefix==null) linePrefix="";
		StringBuilder result = new StringBuilder();
		
		try {
			// get via the JVM's management API to really make sure we have everything
			ThreadMXBean bean = ManagementFactory.getThreadMXBean();
			{
				long[] deadlocks = bean.findMonitorDeadlockedThreads();
				if (deadlocks!=null&&deadlocks.length>0) {
					result.append(linePrefix).append("=== Monitor deadlock detected between the following threads: ===");
					for (ThreadInfo ti: bean.getThreadInfo(deadlocks)) {
						result.append("\n").append(linePrefix).append(linePrefix).append("- ").append(ti.toString().trim());
					}
					result.append("\n\n");
				}
			}
			
			ThreadInfo[] info = bean.dumpAllThreads(true, true);
			Arrays.sort(info, new Comparator<ThreadInfo>() {
				private boolean isJavaThread(String name) {
					return name.equals("Finalizer") || 
					name.equals("Reference Handler")||
					name.equals("Signal Dispatcher")||
					name.equals("Attach Listener")  || 
					name.equals("DestroyJavaVM");
				}
	
				public int compare(ThreadInfo o1, ThreadInfo o2) {
					if (o1==o2) return 0;

					int result=0;
					
					// java threads should go last
					result = (isJavaThread(o1.getThreadName())?1:0) - (isJavaThread(o2.getThreadName())?1:0);
					
					if (result!=0) return result;
					
					// put main first
					result = (o1.getThreadName().equals("main")?1:0) - (o2.getThreadName().equals("main")?1:0);
					
					if (result!=0) return -result;
	
					// then raldemex threads before java ones
					result = (o1.getThreadName().startsWith("Raldemex")?1:0)-(o2.getThreadName().startsWith("Raldemex")?1:0);
					if (result!=0) return -result;
					
					result = (o1.getThreadState()==Thread.State.TERMINATED?1:0) - (o2.getThreadState()==Thread.State.TERMINATED?1:0);
					if (result!=0) return result;
					
					return String.CASE_INSENSITIVE_ORDER.compare(o1.getThreadName(),o2.getThreadName());
				}
				
			});
			result.append(linePrefix);
			for (ThreadInfo ti: info) {
				// a multi-line ThreadInfo.toString already contains the stack, but at most eight frames of it;
				// for a deeper stack keep only its first line and append all the frames ourselves
				String tiString = ti.toString();
				if (ti.getStackTrace().length > 8) tiString = tiString.substring(0, tiString.indexOf('\n'));
				if (tiString.contains("\n")) {
					result.append(tiString.replace("\n", "\n"+linePrefix));
					continue;
				}
				result.append(tiString);
				if (ti.getStackTrace()!=null) {
					for (StackTraceElement line: ti.getStackTrace()) result.append("\n").append(linePrefix).append("   ").append(line.toString());
				}
				result.append("\n").append(linePrefix).append("\n").append(linePrefix);
			}
			result.append("=== Raldemex product version: rel/10.15.4.x@0d0aa22f7b1 ===");
			return result.toString();
		} catch (Exception e) {
			// use fall back below if ThreadMXBean can't be used for some reason
			logger.debug("Cannot use ThreadMXBean to get stack trace: ", e);
			return getLegacyStackTraceString(linePrefix);
		}
	}
	
	private static String getLegacyStackTraceString(String linePrefix) {
		StringBuilder result = new StringBuilder();
		Map<Thread,StackTraceElement[]> st = Thread.getAllStackTraces();
		List<Thread> threads = new ArrayList<Thread>(st.keySet());
		Collections.sort(threads, new Comparator<Thread>() {
			public int compare(Thread o1, Thread o2) {
				if (o1==o2) return 0;
				
				int result=0;
				
				// put java.lang.ref threads last
				
				result = (o1.getClass().getName().startsWith("java.lang.ref.")?1:0) - (o2.getClass().getName().startsWith("java.lang.ref.")?1:0);
				if (result!=0) return result;

				// put daemon threads after/last
				result = (o1.isDaemon()?1:0)-(o2.isDaemon()?1:0);
				if (result!=0) return result;

				// put non-running threads last
				result = (o1.getState()!=Thread.State.RUNNABLE?1:0) - (o2.getState()!=Thread.State.RUNNABLE?1:0);
				if (result!=0) return result;
				
				result = (o1.getState()==Thread.State.TERMINATED?1:0) - (o2.getState()==Thread.State.TERMINATED?1:0);
				if (result!=0) return result;
				
				return String.CASE_INSENSITIVE_ORDER.compare(o1.getName(),o2.getName());
			}
			
		});
		for (Thread t: threads) {
			if (result.length()!=0) result.append("\n\n");
			StackTraceElement[] el = st.get(t);
			// mimic a typical "kill -3" thread dump line
			result.append(linePrefix);
			result.append('"').append(t.getName()).append('"').append(' ');
			
			if (t.isDaemon()) result.append("daemon ");
			result.append("priority="+t.getPriority()+" ");
			result.append("id="+t.getId()+" ");
			result.append(t.getState());
			if (t.isInterrupted()) result.append(" (interrupted)");
			if (t.getClass()!=Thread.class) result.append(" ("+t.getClass().getName()+")");
			for (StackTraceElement line: el)
				result.append("\n").append(linePrefix).append('\t').append(line.toString());
		}
		result.append("\nRaldemex product version: rel/10.15.4.x@0d0aa22f7b1");
		return result.toString();
	}

	/** Creates a string suitable for logging from a class loader, giving details of the classpath entries. 
	 * This is normally a URLClassLoader but in Java 9 simple delegating classloaders may be created instead. 
	 * 
	 * @param cl The class loader to render.
	 * @return A string for logging purposes.
	 */
	public static String getClasspathDisplayStringFromClassLoader(ClassLoader cl) {
		if (cl == null)
			return "<no classpath specified>";
		if (cl instanceof URLClassLoader) {
			URLClassLoader urlcl = (URLClassLoader)cl;
			if (urlcl.getURLs().length == 0) {
				return "<classpath is empty>";
			}
			StringBuilder sb = new StringBuilder("classpath with " + urlcl.getURLs().length);
			if (urlcl.getURLs().length == 1) {
				sb.append(" entry:");
			} else {
				sb.append(" entries:");
			}
			for (URL u : urlcl.getURLs()) {
				sb.append("\n\t");
				sb.append(u.toString());
			    try {

			        if (!"file".equals(u.getProtocol())) continue;
			        File file;
			        try {
			            file = new File(u.toURI());
			        } catch (URISyntaxException e) {
			            file = new File(u.getPath());
			        }
			        if (!file.exists()) {
			            sb.append(" (warning: path does not exist)");
			        }
			    }
			    catch (Exception e) {
			    	logger.debug("Failed to process classpath entry " + u + ": ", e);
			    }
			}
			return sb.toString();
		} else {
			return "<unknown class loader " + cl + ">";
		}
	}

	static Manifest getManifestForClass(Class<?> clazz) throws IOException {
		String url = clazz.getResource(clazz.getName().substring(clazz.getName().lastIndexOf('.')+1)+".class").toExternalForm(); // e.g. jar:file:/dir/blah.jar!/com/raldemex/Foo.class

		String className = clazz.getName(); // e.g. com.raldemex.Foo
		
		// strip down the url/class name together for as long as possible 
		while (className.contains(".") && url.contains("/")) {
			className = className.substring(0, className.lastIndexOf('.'));
			url = url.substring(0, url.lastIndexOf('/'));
		}
		if (url.contains("/")) url = url.substring(0, url.lastIndexOf('/'));

		IOException e=null;
		
		// try looking in a few different places
		for (String suffix: new String[] {"/meta-inf/manifest.mf", "/meta-inf/MANIFEST.MF", "/meta-inf/Manifest.mf", "/META-INF/MANIFEST.MF"}) {
			logger.debug("Attempting to open manifest with URL: "+url+suffix);
			InputStream is = null;
			try {
				is = new URL(url+ suffix).openStream();
				return new Manifest(is);
			} catch (IOException ex) {
				e = ex;
			} finally {
				if (is!=null) is.close();
			}
		}
		// if failed, only keep the last exception
		throw e;
	}
	
	/** Return the specified manifest attribute for the given clazz, or throw an IOException if not found. */
	static String getManifestAttribute(Class<?> clazz, String attribute) throws IOException {
		Manifest mf = getManifestForClass(clazz);
		if (mf == null)
			throw new IOException("Manifest file not found for class '"+clazz.getName()+"'");
		String result = StringUtil.safeTrim(mf.getMainAttributes().getValue(attribute));
		if (StringUtil.isEmptyString(result))
			throw new IOException("Manifest attribute '"+attribute+"' not found for class '"+clazz.getName()+"'");
		return result;
	}
	
	/** Return the Implementation-Version manifest attribute for the given clazz, or throw an IOException if not found.
	 * 
	 * This will fail if the class was not packaged into a jar with a manifest file.
	 * 
	 * A fallback to Bundle-Version is also attempted. 
	 */
	public static String getManifestImplementationVersion(Class<?> clazz) throws IOException {
		try {
			return getManifestAttribute(clazz, "Implementation-Version"); 
		} catch (IOException e1) {
			try {
				return getManifestAttribute(clazz, "Bundle-Version");
			} catch (IOException e2) {
				throw e1;
			}
		}
	}
	
	private static class RaldemexContainerSecurityManager extends java.lang.SecurityManager {
		@Override public void checkPermission(Permission perm) {
			if (perm.getName().startsWith("exitVM")) {
				SecurityException se = new SecurityException("Ignoring request to shutdown JVM from a library or plug-in");
				logger.error("Ignoring request to shutdown JVM from a library or plug-in: ", se);
				throw se;
			}
		}
		@Override
		public void checkPermission(Permission perm, Object context) {} // this class does not deal with security contexts
	}
	private final static SecurityManager RALDEMEX_CONTAINER_SECURITY_MANAGER = new RaldemexContainerSecurityManager();
	
	/** Attempts to disable System.exit by setting a SecurityManager.
	 * 
	 * If a different security manager is already set, a warning is logged and nothing is changed.
	 */
	public static void disableSystemExit() {
		if (System.getSecurityManager() == null) {
			logger.debug("Setting JVM security manager to RaldemexContainerSecurityManager to prevent System.exit");
			System.setSecurityManager(RALDEMEX_CONTAINER_SECURITY_MANAGER);
		} else if (System.getSecurityManager() != RALDEMEX_CONTAINER_SECURITY_MANAGER) {
			logger.warn("Cannot disable System.exit as a security manager has already been set for this process: "+System.getSecurityManager());
		}
	}
	
	/** Creates a class loader for the supplied classpath entries. */
	public static URLClassLoader createJAPIClassLoader(String[] paths) throws MalformedURLException {
		URL[] urls = new URL[paths.length];
		for (int i=0;i<paths.length;i++) {
			urls[i] = new File(paths[i]).toURI().toURL();
		}
		URLClassLoader cl = new URLClassLoader(urls);
		logger.debug("Created Raldemex JAPIClassLoader: "+getClasspathDisplayStringFromClassLoader(cl));
		return cl;
	}

	/**
	 * Collects information about the current memory use of the JVM.
	 * 
	 * Bear in mind though that if long GC pauses occur then the memory information retrieved from this 
	 * method may not be accurate.
	 * 
	 * @return A map of metric names to values.  
	 */
	public static Map<String, Long> getJVMMemoryUsage()
	{
		Map<String, Long> mem = new HashMap<String, Long>();
		
		MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean(); 
		mem.put("jvmMemoryHeapUsedBytes", memoryBean.getHeapMemoryUsage().getUsed());
		mem.put("jvmMemoryHeapFreeBytes", memoryBean.getHeapMemoryUsage().getMax()-memoryBean.getHeapMemoryUsage().getUsed());
		mem.put("jvmMemoryNonHeapUsedBytes", memoryBean.getNonHeapMemoryUsage().getUsed());
		
		List<BufferPoolMXBean> pools = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class);
		long usedPool = 0;
		for (BufferPoolMXBean pool: pools) {
			usedPool += pool.getMemoryUsed();
		}
		mem.put("jvmMemoryBufferPoolUsedBytes", usedPool);
		
		mem.put("jvmMemoryAllUsedBytes", 
				memoryBean.getHeapMemoryUsage().getUsed() + memoryBean.getNonHeapMemoryUsage().getUsed() + usedPool);
		mem.put("jvmNumThreads", Long.valueOf(Thread.activeCount()));
				
		return mem;
	}
}
