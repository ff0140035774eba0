package com.raldemex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Loads and saves properties files while keeping the order of the keys. 
 * 
 * The native java.util.Properties class stores its entries in a hash table, which does not maintain 
 * insertion order or sorted order. 
 *
 */
public class PropertiesFileUtil {
	private PropertiesFileUtil() {}
	/**
	 * 
	 * @param is the stream to read the properties from
	 * @return the properties, in the order they appear in the stream
	 * @throws IOException
	 */
	public static LinkedHashMap<String,String> loadPropertiesMaintainingOrder(InputStream is) throws IOException {
		LinkedHashMap<String,String> result = new LinkedHashMap<>(); 
		loadProperties(is, result);
		return result;
	}
	private static void loadProperties(InputStream is, final Map<String,String> propertiesMap) throws IOException {
		// redirect every loaded entry into the given map
		Properties p = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override public Object put(Object key, Object value) {
				return propertiesMap.put((String)key, (String)value);
			}
		};
		p.load(is);
	}
	
	private static class DeterministicIterationOrderProperties extends Properties {
		final Map<String,String> underlyingMap;
		private static final long serialVersionUID = 1L;
		DeterministicIterationOrderProperties(Map<String,String> map) {
			this.underlyingMap = map;
		}
		@Override public Enumeration<Object> keys() {
			return new Enumeration<Object>() {
				Iterator<String> i = underlyingMap.keySet().iterator();
				
				@Override public boolean hasMoreElements() {
					return i.hasNext();
				}

				@Override public Object nextElement() {
					return i.next();
				}
			};
		}
		
		/**
		 * Returns the entries of the underlying map, in its iteration order. 
		 */
		@Override
		@SuppressWarnings("unchecked")
		public Set<java.util.Map.Entry<Object, Object>> entrySet() {
			Set set = underlyingMap.entrySet();
			return set;
		}
		
		@Override
		public Object get(Object key) {
			return underlyingMap.get(key);
		}
		
		@Override public synchronized Object put(Object key, Object value) {
			throw new UnsupportedOperationException("This data structure is read-only");
		}
	};
	
	/**
	 * 
	 * @param propertiesMap Should be a LinkedHashMap obtained from {@link #loadPropertiesMaintainingOrder(InputStream)} 
	 */
	public static void saveProperties(Map<String,String> propertiesMap, OutputStream out, String comments) throws IOException {
		new DeterministicIterationOrderProperties(propertiesMap).store(out, comments);
	}

	/**
	 * 
	 * @param propertiesMap Should be a LinkedHashMap obtained from {@link #loadPropertiesMaintainingOrder(InputStream)} 
	 * @param path The file to save out to
	 * @param utf8 If true, output is UTF-8 encoded; if false, output is Latin-1 with escaping. 
	 */
	public static void saveProperties(Map<String,String> propertiesMap, String comments, File path, boolean utf8) throws IOException {
		Properties p = new DeterministicIterationOrderProperties(propertiesMap);
		if (utf8) {
			try(Writer out = I18N.createWriter(path, true)) {
				p.store(out, comments);
			}
		} else {
			try (OutputStream out = new FileOutputStream(path);) {
				p.store(out, comments);
			}
		}
	}
}
