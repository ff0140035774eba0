package com.raldemex.util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Abstract superclass for Raldemex path manager classes.
 * 
 */
public abstract class AbstractPathManager<P extends Enum<P>> implements PropertyChangeListener
{
	protected final Map<P, File> absolutePathMap = new HashMap<P, File>();
	protected final Map<P, ObjectPair<P, String>> relativePathMap = new HashMap<P, ObjectPair<P, String>>();
	/**
	 * Cache of resolved paths, consulted first by get and cleared whenever a path is changed. 
	 * A WeakHashMap is used so that it can't preserve old paths if no one in the jvm has any.
	 */
	protected final Map<P, File> pathCache = new WeakHashMap<P, File>();
	
	protected final P[] pathValues;
	protected final Class<P> pathClass;
	
	
	protected AbstractPathManager(Class<P> pathClass)
			throws IllegalArgumentException {
		
		this.pathClass = pathClass;
		this.pathValues = pathClass.getEnumConstants();
		
		for(P path : pathValues)
		{
			String value = System.getProperty(getSystemPropertyName(path), "");
			if ((value == null) || (value.isEmpty())) {
				// try to get environment variable override if no system property specified
				value = System.getenv(getEnvVarOverrideName(path));
			}
			if ((value != null) && (!value.isEmpty()))
			{
				File file = new File(value).getAbsoluteFile();
				try {
					file = file.getCanonicalFile();
				} catch (IOException e) {
					// not much we can do. The absolute is better than nothing though
				}
				absolutePathMap.put(path, file);
			}
		}
		
		if (PathInterface.class.isAssignableFrom(pathClass))
		{
			for(P path : pathValues)
			{
				PathInterface<P> pi = (PathInterface<P>) path;
				ObjectPair<P, String> defaultRelativePath = new ObjectPair<P, String>();
				defaultRelativePath.object1 = pi.getDefaultRelativeTo();
				defaultRelativePath.object2 = pi.getDefaultRelativeName();

				if (defaultRelativePath.object1 != null && defaultRelativePath.object2 != null)
				{
					relativePathMap.put(path, defaultRelativePath);
				}
			}
		}
		
		initializePaths();
		
		if (getLogger()!=null) getLogger().info(toString());
		
	}
	
	/**
	 * Override this to populate additional path data
	 * @throws IllegalArgumentException
	 */
	protected abstract void initializePaths() throws IllegalArgumentException;
	
	public File get(P path)
	{
		File result = pathCache.get(path);
		if (result!=null) return result;
		result = absolutePathMap.get(path);
		if (result != null) return result;
		ObjectPair<P, String> relativePath = relativePathMap.get(path);
		if (relativePath == null) return null;
		// resolve the path this one is relative to
		result = get(relativePath.object1);
		if (result == null) return null;
		
		if (relativePath.object2 != null && relativePath.object2.length() != 0)
			return new File (result, relativePath.object2);
		
		return result;
	}

	public String getString(P path, String defaultString)
	{
		File f = get(path);
		if (f == null) return defaultString;
		return f.getAbsolutePath();
	}

	public String getString(P path) throws IllegalArgumentException
	{
		String result = getString(path, "");
		if (result == null || result.length() == 0) throw new IllegalArgumentException ("No path found for "+path);
		return result;
	}
	
	/**
	 * @param path
	 * @param file A directory or file (depending on the path type in question). 
	 * Will convert to a canonical and absolute file. If null or an empty path/filename is specified, will unset the 
	 * path. Does not have to exist or be writable yet. 
	 */
	public void set (P path, File file)
	{
		if (path==null) return;
		// Make canonical so that e.g. setting new File("..") doesn't keep the 
		// unnecessary ".." around forever. 
		file = makeCanonicalFile(file);
		if (file != null && file.getPath().length() == 0) file=null; // so we don't have to worry about blank 
		
		File oldFile = get(path);
		if (oldFile == file || (file!=null && oldFile!=null && file.getPath().equals(oldFile.getPath()))) return;

		pathCache.clear();
		
		absolutePathMap.put(path, file);
		
		if (getLogger()!=null) getLogger().info(getClass().getSimpleName()+" location changed: "+System.getProperty("line.separator")+formatPathValue(path));
	}
	
	@Override public String toString()
	{
		final String NEW_LINE = System.getProperty("line.separator");
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName() + " locations: ");
		for(P path : pathValues)
		{
			builder.append(NEW_LINE);
			builder.append(formatPathValue(path));
		}
		builder.append(NEW_LINE);
		builder.append("   (override with -D");
		builder.append(getSystemPropertyPrefix());
		builder.append("path.*=path)");
		return builder.toString();
	}
	
	protected String formatPathValue(P path) {
		File f = get(path);
		return String.format("   %1$-40s %2$s", 
				path.name()+":",
				f==null ? "<not set>" : f.exists() ? f : f+" (*)");
	}
	
	protected abstract String getSystemPropertyPrefix();
	
	public String getSystemPropertyName(P path) {
		return getSystemPropertyPrefix()+"path."+path.toString();
	}
	
	protected abstract String getEnvVarOverridePrefix();
	
	public String getEnvVarOverrideName(P path) {
		return getEnvVarOverridePrefix()+"PATH_"+path.toString();
	}
	
	
	
	@Override public void propertyChange(PropertyChangeEvent evt)
	{
		final String PROPERTY_LISTENER_PREFIX = "path.";
		
		if (!evt.getPropertyName().startsWith(PROPERTY_LISTENER_PREFIX)) return;
		
		if (getLogger()!=null) getLogger().debug(getClass().getSimpleName()+".propertyChange: got new value for "+evt.getPropertyName()+": \""+evt.getNewValue()+"\"");
		if (evt.getNewValue()==null) return; // ignore attempts to unset paths
		try {
			P path = Enum.valueOf(pathClass, evt.getPropertyName().substring(PROPERTY_LISTENER_PREFIX.length()));
			set(path, new File((String) evt.getNewValue()));
		} catch (IllegalArgumentException e) {
		}
	}
	
	protected Logger getLogger() {
		if (!loggingEnabled && !Boolean.getBoolean("com.raldemex.util.AbstractPathManager.debug")) return null;
		if (logger == null) logger = Logger.getLogger(pathClass);
		return logger;
	}
	private Logger logger = null;
	private static volatile boolean loggingEnabled = false;

	/**
	 * Converts a given <file> to a canonical version whenever possible.
	 * If f is null or empty, simply returns f.
	 * If unable to make a canonical file, makes and returns an absolute file.
	 * 
	 * @param f File to convert
	 * @return Canonical file or absolute file, or f itself if it is null or empty.
	 */
	protected static File makeCanonicalFile(File f) {
		if (f == null || f.getPath().length() == 0) {
			return f;
		}
		try {
			return f.getCanonicalFile();
		} catch (Exception e) {
			return f.getAbsoluteFile();
		}
	}

	
	/** Whether the current OS is Windows
	 */
	protected static final boolean OS_IS_WINDOWS
	= System.getProperty("os.name").startsWith("Windows");

	/** Where native lib/exe/dll files are stored for the current OS.
	 * */
	protected static String OS_LIBRARY_DIR_NAME;
	static
	{
		if (OS_IS_WINDOWS)
			OS_LIBRARY_DIR_NAME = "bin";
		else
			OS_LIBRARY_DIR_NAME = "lib";
	}
	
	public static void setLoggingEnabled(boolean loggingEnabled)
	{
		// left unchanged when the "debug" system property is set
		if (!Boolean.getBoolean("debug")) AbstractPathManager.loggingEnabled = loggingEnabled;
	}
	
	/**
	 * An interface to implement on the path enum used with AbstractPathManager
	 */
	public interface PathInterface<P>
	{
		/**
		 * @return The enum value for this path type that the default location of this path is relative to.
		 */
		public P getDefaultRelativeTo();
		/**
		 * @return The default relative name to this path. Null means this path is not relative to the path indicated by #getDefaultRelativeTo
		 */
		public String getDefaultRelativeName();
	}
}
