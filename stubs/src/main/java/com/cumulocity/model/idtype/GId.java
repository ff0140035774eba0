/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The id of a managed object.
 */
package com.cumulocity.model.idtype;

public class GId {
	private final String value;

	public GId(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
