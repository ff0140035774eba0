/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A query parameter and its value.
 */
package com.cumulocity.sdk.client;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class QueryParam {
	private final Param key;
	private final String value;

	public QueryParam(Param key, String value) {
		this.key = key;
		this.value = value;
	}

	/** name=value, URL-encoded. */
	@Override
	public String toString() {
		return key.getName() + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
