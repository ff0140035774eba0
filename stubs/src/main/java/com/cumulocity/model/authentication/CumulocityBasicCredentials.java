/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Basic authentication as tenant/user:password, or user:password while the tenant is unknown.
 */
package com.cumulocity.model.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CumulocityBasicCredentials {
	private final String username;
	private final String tenantId;
	private final String password;
	private final String applicationKey;

	public CumulocityBasicCredentials(String username, String tenantId, String password, String applicationKey, String requestOrigin) {
		this.username = username;
		this.tenantId = tenantId;
		this.password = password;
		this.applicationKey = applicationKey;
	}

	public String getApplicationKey() {
		return applicationKey;
	}

	/** The value of the Authorization header. */
	public String getAuthenticationString() {
		String user = tenantId == null ? username : tenantId + "/" + username;
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
