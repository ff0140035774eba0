/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A representation that keeps the JSON properties that it has no setter for.
 */
package com.cumulocity.rest.representation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.svenson.DynamicProperties;

public class CustomPropertiesMapRepresentation implements DynamicProperties {
	private final Map<String, Object> attrs = new LinkedHashMap<>();

	@Override
	public void setProperty(String name, Object value) {
		attrs.put(name, value);
	}

	@Override
	public Object getProperty(String name) {
		return attrs.get(name);
	}

	@Override
	public Set<String> propertyNames() {
		return attrs.keySet();
	}

	@Override
	public boolean hasProperty(String name) {
		return attrs.containsKey(name);
	}

	@Override
	public Object removeProperty(String name) {
		return attrs.remove(name);
	}
}
