/*
 * Stand-in for the host engine's connectivity API (not served by any registry): a message with a
 * payload and a mutable metadata map (sag.type, sag.channel, ...).
 */
package com.softwareag.connectivity;

import java.util.HashMap;
import java.util.Map;

public class Message {
	private final Object payload;
	private final Map<String, Object> metadata = new HashMap<>();

	public Message(Object payload) {
		this.payload = payload;
	}

	public Object getPayload() {
		return payload;
	}

	/** The live metadata map: changes to it change the message. */
	public Map<String, Object> getMetadataMap() {
		return metadata;
	}

	public Message putMetadataValue(String key, Object value) {
		metadata.put(key, value);
		return this;
	}
}
