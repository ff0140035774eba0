/*
 * Drives the transport end to end against a local server stub. Each test seeds the server through
 * its REST API, starts the transport through the host runner with a callback that drops every
 * batch bound for the host into a queue, and then reads that queue. Most tests run the transport
 * in this JVM, while one starts the host runner as its own process to check settings taken from
 * environment variables.
 */
package com.raldemex.cumulocity;

import static org.junit.Assert.*;

import com.softwareag.connectivity.AbstractSimpleTransport;
import com.softwareag.connectivity.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.junit.Test;
import org.svenson.JSONParser;

import stubs.CumulocityServer;
import stubs.HostRunner;

/** 003's transport, joined to a collecting host side as the host runner does, against the server stand-in. */
public class LegacyTransportTest {
	private CumulocityServer server;
	/**
	 * Filled by the host callback and drained by next() and poll in the test thread. JUnit makes a
	 * new instance per test, so no message carries over from one test to the next.
	 */
	private final BlockingQueue<Message> toHost = new LinkedBlockingQueue<>();
	/**
	 * Holds every transport a test started, so stopAll can shut each one down even when the test
	 * fails midway.
	 */
	private final List<AbstractSimpleTransport> transports = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		// Port 0 is passed here and url() reads the port back from the server, so every request
		// follows whatever port the server reports.
		server = new CumulocityServer(0, "t100", "admin", "secret").start();
	}

	@After
	public void stopAll() throws Exception {
		for (AbstractSimpleTransport t : transports) t.shutdown();
		server.stop();
	}

	private String url() {
		return "http://localhost:" + server.getPort();
	}

	private AbstractSimpleTransport startTransport(boolean requestAllDevices) throws Exception {
		Map<String, Object> config = new HashMap<>(Map.of("url", url(), "username", "admin", "password", "secret", "appKey", "k",
				"requestAllDevices", requestAllDevices));
		// The map has the shape of a chain definition, a transport class name plus its config.
		// toHost::addAll stands in for the host side and collects each batch the transport
		// delivers.
		AbstractSimpleTransport t = HostRunner.createTransport(Map.of("transport", Transport.class.getName(), "config", config), toHost::addAll);
		transports.add(t);
		t.start();
		// start() comes before hostReady(), as a host would call them. With requestAllDevices
		// true, hostReadyListsTheDevices expects the device list to follow this call.
		t.hostReady();
		return t;
	}

	/**
	 * Sends one request authenticated as admin:secret, with no tenant prefix. Any status of 300 or
	 * above fails the test, and an empty body gives null instead of a map.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> rest(String method, String path, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:secret".getBytes(StandardCharsets.UTF_8)));
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) { out.write(json.getBytes(StandardCharsets.UTF_8)); }
		}
		assertTrue(c.getResponseCode() < 300);
		String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return body.isEmpty() ? null : JSONParser.defaultJSONParser().parse(Map.class, body);
	}

	private String createDevice(String name) throws Exception {
		// The c8y_IsDevice fragment makes the object a device. The id returned is the one the
		// server assigned, which the tests later match against message payloads.
		return (String) rest("POST", "/inventory/managedObjects", "{\"name\":\"" + name + "\",\"c8y_IsDevice\":{}}").get("id");
	}

	private Message next(String type) throws InterruptedException {
		while (true) {
			// Messages of any other type are taken off the queue and dropped, so they cannot be
			// read later. The test fails if any single poll waits 10 s with nothing arriving.
			Message m = toHost.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + type + " reached the host", m);
			// sag.type holds the full class name, so next("Measurement") matches
			// com.raldemex.cumulocity.Measurement.
			if (("com.raldemex.cumulocity." + type).equals(m.getMetadataMap().get("sag.type"))) return m;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> payload(Message m) {
		return (Map<String, Object>) m.getPayload();
	}

	/** Runs the host runner with 003's transport in the given environment; returns its first output line, or null. */
	private String runHostWithEnvironment(Map<String, String> env) throws Exception {
		File chain = File.createTempFile("chain", ".json");
		chain.deleteOnExit();
		// The chain config turns off measurement and device subscriptions and gives no url,
		// credentials or appKey, which leaves those to the environment variables the caller sets.
		Files.write(chain.toPath(), ("{\"transport\":\"" + Transport.class.getName() + "\",\"config\":{\"subscribeToAllMeasurements\":false,\"subscribeToDevices\":false}}")
				.getBytes(StandardCharsets.UTF_8));
		// Starts the host runner in a new JVM using the same java.home and class path, with env
		// added to this process's own environment.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"stubs.HostRunner", chain.getPath());
		pb.environment().putAll(env);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process host = pb.start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8))) {
			host.getOutputStream().close();
			// readLine gives null if the child ends without printing anything, which is how the
			// failing case shows up. The child must also exit within 20 s.
			String first = out.readLine();
			assertTrue(host.waitFor(20, TimeUnit.SECONDS));
			return first;
		} finally {
			// Kills the child in every case, including after a failed assertion, so no JVM
			// outlives the test.
			host.destroyForcibly();
		}
	}

	@Test
	public void applicationKeyIsLookedUpByName() throws Exception {
		createDevice("d");
		rest("POST", "/application/applications", "{\"name\":\"my-app\",\"type\":\"MICROSERVICE\"}");
		// No appKey is configured, so the key can only come from looking up the application named
		// in APPLICATION_NAME.
		Map<String, String> env = new HashMap<>(Map.of("C8Y_BASEURL", url(), "C8Y_USER", "admin", "C8Y_TENANT", "t100", "C8Y_PASSWORD", "secret"));
		env.put("APPLICATION_NAME", "my-app");
		String device = runHostWithEnvironment(env);
		// The first printed line is a ManagedObject on cumulocity.devices, which shows the
		// transport was built and reached the device listing.
		assertTrue(device, device.startsWith("com.raldemex.cumulocity.ManagedObject cumulocity.devices {"));
		env.put("APPLICATION_NAME", "no-such-app"); // no key found and none configured: the constructor fails
		assertNull(runHostWithEnvironment(env));
	}

	@Test
	public void hostReadyListsTheDevices() throws Exception {
		String d1 = createDevice("d1");
		rest("PUT", "/inventory/managedObjects/" + d1, "{\"c8y_Position\":{\"lat\":1.5,\"accuracy\":\"high\"}}");
		// This object has no c8y_IsDevice fragment, so it must not appear between d1 and d2.
		rest("POST", "/inventory/managedObjects", "{\"name\":\"site\"}");
		String d2 = createDevice("d2");
		startTransport(true);
		Message first = next("ManagedObject");
		assertEquals("cumulocity.devices", first.getMetadataMap().get("sag.channel"));
		assertEquals(d1, payload(first).get("id"));
		assertFalse(payload(first).containsKey("tenantId"));
		// lat goes into the position map, while accuracy, the other key, is kept as a flat
		// top-level entry named c8y_Position.accuracy.
		assertEquals(Map.of("lat", 1.5), payload(first).get("position"));
		assertEquals("high", payload(first).get("c8y_Position.accuracy"));
		assertEquals(d2, payload(next("ManagedObject")).get("id"));
		// After the devices, in creation order, a completion message with an empty msg ends the
		// listing. The 300 ms poll then checks that nothing follows it.
		assertEquals("", payload(next("RequestAllDevicesComplete")).get("msg"));
		assertNull(toHost.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void realtimeNotificationsReachTheHost() throws Exception {
		String device = createDevice("d");
		startTransport(false);
		rest("POST", "/measurement/measurements", "{\"source\":{\"id\":\"" + device + "\"},\"time\":\"2026-01-01T00:00:10.000Z\",\"c8y_T\":{\"T\":{\"value\":2.5}}}");
		Map<String, Object> measurement = payload(next("Measurement"));
		assertEquals(device, measurement.get("source"));
		// The time string arrives as epoch seconds in a double: 1767225600 for the whole day plus
		// the 10 seconds in the string.
		assertEquals(1767225610.0, measurement.get("time"));
		assertEquals(Map.of("c8y_T", Map.of("T", Map.of("value", 2.5))), measurement.get("measurements"));
		assertFalse(measurement.containsKey("tenantId"));
		rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"door\"}");
		assertEquals(device, payload(next("Event")).get("source"));
		rest("DELETE", "/inventory/managedObjects/" + device, null);
		// A deletion reaches the host as a payload holding only the id.
		assertEquals(Map.of("id", device), payload(next("ManagedObjectDeleted")));
	}

	@Test
	public void subscribeThenUnsubscribe() throws Exception {
		String device = createDevice("d");
		Map<String, Object> config = new HashMap<>(Map.of("url", url(), "username", "admin", "password", "secret", "appKey", "k",
				"requestAllDevices", false, "subscribeToAllMeasurements", false, "subscribeToDevices", false));
		AbstractSimpleTransport t = HostRunner.createTransport(Map.of("transport", Transport.class.getName(), "config", config), toHost::addAll);
		transports.add(t);
		t.start();
		t.hostReady();
		// All automatic subscriptions and the device list are off in this config, so only this
		// Subscribe message, sent toward the transport, subscribes to the device's events.
		t.deliverMessageTowardsTransport(new Message(new HashMap<>(Map.of("streamName", "events", "subscription", device)))
				.putMetadataValue("sag.type", "com.raldemex.cumulocity.Subscribe"));
		rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"a\"}");
		assertEquals("a", payload(next("Event")).get("type"));
		t.deliverMessageTowardsTransport(new Message(new HashMap<>(Map.of("streamName", "events", "subscription", device)))
				.putMetadataValue("sag.type", "com.raldemex.cumulocity.Unsubscribe"));
		rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"b\"}");
		// After Unsubscribe, event b must not reach the host within 1 s.
		assertNull(toHost.poll(1, TimeUnit.SECONDS));
	}
}
