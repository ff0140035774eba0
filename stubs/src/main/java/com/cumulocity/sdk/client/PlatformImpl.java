/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A connection to the server at a URL, with credentials and optional HTTP proxy settings.
 */
package com.cumulocity.sdk.client;

import com.cumulocity.model.authentication.CumulocityBasicCredentials;
import com.cumulocity.sdk.client.inventory.InventoryApi;

public class PlatformImpl implements Platform {
	private final String host;
	private final CumulocityBasicCredentials credentials;
	private boolean forceInitialHost;
	private String proxyHost;
	private int proxyPort;
	private String proxyUserId;
	private String proxyPassword;
	private boolean alwaysCloseConnection;
	private volatile boolean closed;

	public PlatformImpl(String host, CumulocityBasicCredentials credentials) {
		this.host = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
		this.credentials = credentials;
	}

	public RestConnector createRestConnector() {
		if (closed) throw new IllegalStateException("The platform has been closed");
		return new RestConnector(this);
	}

	@Override
	public InventoryApi getInventoryApi() {
		return new InventoryApi(createRestConnector());
	}

	@Override
	public void close() {
		closed = true;
	}

	public String getHost() {
		return host;
	}

	public CumulocityBasicCredentials getCumulocityCredentials() {
		return credentials;
	}

	public void setForceInitialHost(boolean forceInitialHost) {
		this.forceInitialHost = forceInitialHost;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public void setProxyUserId(String proxyUserId) {
		this.proxyUserId = proxyUserId;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public boolean isAlwaysCloseConnection() {
		return alwaysCloseConnection;
	}

	public void setAlwaysCloseConnection(boolean alwaysCloseConnection) {
		this.alwaysCloseConnection = alwaysCloseConnection;
	}

	/** Whether requests go through an HTTP proxy. */
	public boolean usesProxy() {
		return proxyHost != null && !proxyHost.isEmpty() && proxyPort > 0;
	}

	/** The Proxy-Authorization header value, or null without proxy credentials. */
	public String getProxyAuthorization() {
		if (proxyUserId == null || proxyUserId.isEmpty()) return null;
		return new CumulocityBasicCredentials(proxyUserId, null, proxyPassword, null, null).getAuthenticationString();
	}
}
