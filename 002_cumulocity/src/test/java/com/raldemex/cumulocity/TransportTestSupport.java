/*
 * Gives each test a fresh stub server and a queue that collects every message a transport sends
 * towards the host. Tests create transports with create or startTransport, drive the server
 * through rest and read results with next. stopAll shuts down every transport still listed and
 * then the server, so a test that shuts a transport down itself must first remove it from
 * transports.
 */
package com.raldemex.cumulocity;

import static org.junit.Assert.*;

import com.softwareag.connectivity.AbstractSimpleTransport;
import com.softwareag.connectivity.Message;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.svenson.JSON;
import org.svenson.JSONParser;

import stubs.CumulocityServer;
import stubs.HostRunner;

/** Starts the server stand-in on a free port and joins transports to a collecting host side, as the host runner does. */
public abstract class TransportTestSupport {
	protected CumulocityServer server;
	/**
	 * Filled by the host-side callback each transport is created with. Messages stay here until
	 * next takes them.
	 */
	protected final BlockingQueue<Message> toHost = new LinkedBlockingQueue<>();
	protected final List<AbstractSimpleTransport> transports = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server take a free port, which url() reads back. The tenant and
		// credentials here must match config() and rest().
		server = new CumulocityServer(0, "t100", "admin", "secret").start();
	}

	@After
	public void stopAll() throws Exception {
		for (AbstractSimpleTransport t : transports) t.shutdown();
		server.stop();
	}

	protected String url() {
		return "http://localhost:" + server.getPort();
	}

	protected Map<String, Object> config() {
		Map<String, Object> config = new HashMap<>();
		config.put("url", url());
		config.put("username", "admin");
		config.put("password", "secret");
		config.put("appKey", "key");
		// Off by default, so host-ready adds no device listing unless a test turns it on.
		config.put("requestAllDevices", false);
		return config;
	}

	protected AbstractSimpleTransport create(Map<String, Object> config) throws Exception {
		// The chain map has the shape the host runner reads: the transport class name and its
		// config.
		Map<String, Object> chain = new HashMap<>();
		chain.put("transport", Transport.class.getName());
		chain.put("config", config);
		AbstractSimpleTransport transport = HostRunner.createTransport(chain, toHost::addAll);
		// The transport is listed before start, so cleanup still covers it if a later start fails.
		transports.add(transport);
		return transport;
	}

	protected AbstractSimpleTransport startTransport(Map<String, Object> config) throws Exception {
		AbstractSimpleTransport transport = create(config);
		// start comes first. The device listing the tests read follows hostReady.
		transport.start();
		transport.hostReady();
		return transport;
	}

	/** Sends a host command to the transport. */
	protected void command(AbstractSimpleTransport transport, String type, Map<String, Object> payload) throws Exception {
		// The type is prefixed here, so callers pass only the short name such as Subscribe.
		transport.deliverMessageTowardsTransport(new Message(payload).putMetadataValue("sag.type", "com.raldemex.cumulocity." + type));
	}

	@SuppressWarnings("unchecked")
	protected Map<String, Object> rest(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setRequestMethod(method);
		// The user name carries the tenant before a slash.
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("t100/admin:secret".getBytes(StandardCharsets.UTF_8)));
		if (json != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
		}
		// Reading the response code sends the request. Any status of 300 or more fails with the
		// method, path and code.
		assertTrue(method + " " + path + " gave " + c.getResponseCode(), c.getResponseCode() < 300);
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Empty bodies, as from DELETE, give null, so callers must not read fields from those
		// results.
		return body.isEmpty() ? null : JSONParser.defaultJSONParser().parse(Map.class, body);
	}

	protected String createDevice(String name) throws Exception {
		// The marker fragment makes the object a device, and the server-assigned id is returned.
		return (String) rest("POST", "/inventory/managedObjects", "{\"name\":\"" + name + "\",\"type\":\"pump\",\"c8y_IsDevice\":{}}").get("id");
	}

	protected static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<>();
		// Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
		// and a non-String key throws ClassCastException.
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	protected static String json(Object o) {
		return JSON.defaultJSON().forValue(o);
	}

	/** The next message sent towards the host, failing after a timeout. */
	protected Message next() throws InterruptedException {
		// Waits up to ten seconds.
		Message m = toHost.poll(10, TimeUnit.SECONDS);
		assertNotNull("no message reached the host", m);
		return m;
	}

	/** The next message of the given type, skipping others. */
	protected Message next(String type) throws InterruptedException {
		while (true) {
			Message m = next();
			// Messages of other types are taken off the queue and are lost to later calls.
			if (("com.raldemex.cumulocity." + type).equals(m.getMetadataMap().get("sag.type"))) return m;
		}
	}

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> payload(Message m) {
		// A payload that is not a map fails here with ClassCastException.
		return (Map<String, Object>) m.getPayload();
	}
}
