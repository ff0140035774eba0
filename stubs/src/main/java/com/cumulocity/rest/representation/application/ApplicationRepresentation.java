/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * An application, with its key.
 */
package com.cumulocity.rest.representation.application;

import com.cumulocity.rest.representation.CustomPropertiesMapRepresentation;

public class ApplicationRepresentation extends CustomPropertiesMapRepresentation {
	private String key;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
