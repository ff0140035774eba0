/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The media type of a REST resource.
 */
package com.cumulocity.rest.representation;

public class CumulocityMediaType {
	private final String name;

	public CumulocityMediaType(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "application/vnd.com.nsn.cumulocity." + name + "+json";
	}
}
