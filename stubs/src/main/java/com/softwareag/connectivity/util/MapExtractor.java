/*
 * Stand-in for the host engine's connectivity API (not served by any registry): typed access to a
 * configuration or payload map; a missing or empty required value throws IllegalArgumentException.
 */
package com.softwareag.connectivity.util;

import java.util.Collections;
import java.util.Map;

public class MapExtractor {
	private final Map<?, ?> map;
	private final String displayName;

	public MapExtractor(Map<?, ?> map, String displayName) {
		this.map = map == null ? Collections.emptyMap() : map;
		this.displayName = displayName;
	}

	/** The value of key converted to the type of defaultValue, or defaultValue when it is missing. */
	@SuppressWarnings("unchecked")
	public <T> T get(String key, T defaultValue) {
		Object value = map.get(key);
		if (value == null) return defaultValue;
		if (defaultValue instanceof Boolean && value instanceof String) {
			String s = ((String) value).trim();
			if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false"))
				throw new IllegalArgumentException(describe(key) + " must be true or false, not: " + value);
			return (T) Boolean.valueOf(s);
		}
		if (defaultValue instanceof String) return (T) value.toString();
		if (defaultValue != null && !defaultValue.getClass().isInstance(value))
			throw new IllegalArgumentException(describe(key) + " must be of type " + defaultValue.getClass().getSimpleName() + ", not: " + value);
		return (T) value;
	}

	public String getStringDisallowEmpty(String key) {
		if (map.get(key) == null) throw new IllegalArgumentException("Missing required " + describe(key));
		return getStringDisallowEmpty(key, null);
	}

	public String getStringDisallowEmpty(String key, String defaultValue) {
		Object value = map.get(key);
		if (value == null) return defaultValue;
		if (value.toString().isEmpty()) throw new IllegalArgumentException(describe(key) + " must not be empty");
		return value.toString();
	}

	public String getStringAllowEmpty(String key, String defaultValue) {
		Object value = map.get(key);
		return value == null ? defaultValue : value.toString();
	}

	public MapExtractor getMap(String key, boolean emptyIfMissing) {
		Object value = map.get(key);
		if (value == null && emptyIfMissing) return new MapExtractor(null, displayName + "." + key);
		if (!(value instanceof Map)) throw new IllegalArgumentException(describe(key) + " must be a map, not: " + value);
		return new MapExtractor((Map<?, ?>) value, displayName + "." + key);
	}

	private String describe(String key) {
		return "key '" + key + "' of " + displayName;
	}
}
