/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Makes the REST requests of a platform: HTTP with Basic authentication, JSON through svenson, and the
 * platform's proxy settings.
 */
package com.cumulocity.sdk.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.cumulocity.rest.representation.CumulocityMediaType;
import org.svenson.JSONParser;

public class RestConnector implements AutoCloseable {
	private final PlatformImpl platform;

	RestConnector(PlatformImpl platform) {
		this.platform = platform;
	}

	public <T> T get(String path, CumulocityMediaType mediaType, Class<T> clazz) {
		return JSONParser.defaultJSONParser().parse(clazz, getJson(path, mediaType.toString()));
	}

	/** GETs the path (with any query) below the platform's URL and returns the JSON body. */
	public String getJson(String path, String accept) {
		try {
			Proxy proxy = platform.usesProxy() ? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(platform.getProxyHost(), platform.getProxyPort())) : Proxy.NO_PROXY;
			HttpURLConnection connection = (HttpURLConnection) new URL(platform.getHost() + path).openConnection(proxy);
			connection.setRequestProperty("Authorization", platform.getCumulocityCredentials().getAuthenticationString());
			connection.setRequestProperty("Accept", accept);
			if (platform.getCumulocityCredentials().getApplicationKey() != null)
				connection.setRequestProperty("X-Cumulocity-Application-Key", platform.getCumulocityCredentials().getApplicationKey());
			if (platform.getProxyAuthorization() != null) connection.setRequestProperty("Proxy-Authorization", platform.getProxyAuthorization());
			int status = connection.getResponseCode();
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String text = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
			if (platform.isAlwaysCloseConnection()) connection.disconnect();
			if (status >= 400) throw new IllegalStateException("HTTP " + status + " for GET " + path + ": " + text);
			return text;
		} catch (IOException e) {
			throw new UncheckedIOException("GET " + path + " failed: " + e, e);
		}
	}

	@Override
	public void close() {
	}
}
