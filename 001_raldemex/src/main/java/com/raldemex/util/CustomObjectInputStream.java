package com.raldemex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.net.URLClassLoader;

/**
 * Extends ObjectInputStream so a user can provide a custom 
 * ClassLoader to instantiate objects with and still use
 * Java's serialization/deserialization API.
 * <p>
 * The only method that needs to be over-ridden is 
 * ObjectInputStream.resolveClass(ObjectStreamClass) so that object
 * read from the InputStream are deserialized using this ClassLoader
 * to instantiate classes.
 */
public class CustomObjectInputStream extends ObjectInputStream {
	
	private static final Logger LOGGER = Logger.getLogger(CustomObjectInputStream.class);
	
	protected URLClassLoader customClassLoader = null;
	
	public CustomObjectInputStream(InputStream theStream)
			throws IOException, StreamCorruptedException {
		this(theStream, null);
		LOGGER.debug("CustomObjectInputStream.<init>(InputStream) - constructing new instance.");
	}

	public CustomObjectInputStream(InputStream theStream,
			URLClassLoader customClassLoader) throws IOException,
			StreamCorruptedException {
		super(theStream);
		LOGGER.debug("CustomObjectInputStream.<init>(InputStream, URLClassLoader) - constructing new instance.");
		this.customClassLoader = customClassLoader;
	}
	
	public void setCustomClassLoader(URLClassLoader customClassLoader) {
		if (LOGGER.debugEnabled()) {
			LOGGER.debug("CustomObjectInputStream.setCustomClassLoader() - setting custom ClassLoader to: "
					+ customClassLoader);
		}
		this.customClassLoader = customClassLoader;
	}
	
	public URLClassLoader getCustomClassLoader() {
		return this.customClassLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass osc) throws IOException,
			ClassNotFoundException {
		String cname = osc.getName();
		Class<?> theClass = null;

		// check for customClassLoader -- use default if not found...
		if (null == customClassLoader) {
			
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("CustomObjectInputStream.resolveClass() - using DEFAULT ClassLoader. ObjectStreamClass.getName() : "+ cname);
			}
			return super.resolveClass(osc);
		} 
		
		try {
			if (LOGGER.debugEnabled()) {
				LOGGER.debug("CustomObjectInputStream.resolveClass() - using CUSTOM ClassLoader.  ObjectStreamClass.getName() : "+ cname);
			}
			// get this class/object from the customClassLoader
			theClass = Class.forName(cname, true, customClassLoader);
		} catch (Exception e) {
			
			String msg = "CustomObjectInputStream.resolveClass() - An error occurred during Class.forName() : " + e.getMessage();
			LOGGER.error(msg);
			LOGGER.debug("CustomObjectInputStream.resolveClass() - Stack:",e);
			throw e;
		}

		return theClass;
	}
}
