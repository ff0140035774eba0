/*
 * Keeps a process-wide, synchronized map from id to classloader; put logs the loader's classpath
 * and replaces any loader under the same id, and get gives null for an unknown id.
 */
package com.raldemex.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple registry of shared classloaders, keyed by id.
 */
public class ClassLoaderRegistry
{
	private static final Logger LOGGER = Logger.getLogger(ClassLoaderRegistry.class);
	
	private static Map<String, ClassLoader> classloaders = 	Collections.synchronizedMap( new HashMap<String, ClassLoader>());
	
	public static void put(String id, ClassLoader cl)
	{
		LOGGER.info("Registering shared classloader: "+id+" = "+JVMUtil.getClasspathDisplayStringFromClassLoader(cl));
		classloaders.put(id, cl);
	}
	
	public static ClassLoader get(String id)
	{
		return classloaders.get(id);
	}
}
