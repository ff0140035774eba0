/*
 * Drives a running transport with host commands and settings, then checks which notifications
 * reach the host queue. Subscription counts come from posting events through the stub server's
 * REST API and counting Event messages ahead of a marker event. That count relies on notifications
 * arriving in the order they were posted. The settings tests cover the channel prefix, the proxy,
 * the measurement format and, in a child JVM, configuration taken from environment variables.
 */
package com.raldemex.cumulocity;

import static org.junit.Assert.*;

import com.softwareag.connectivity.AbstractSimpleTransport;
import com.softwareag.connectivity.Message;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommandsAndSettingsTest extends TransportTestSupport {

	/**
	 * With the blanket measurement and device subscriptions off, only subscriptions made by
	 * commands produce events.
	 */
	private Map<String, Object> quietConfig() {
		Map<String, Object> config = config();
		config.put("subscribeToAllMeasurements", false);
		config.put("subscribeToDevices", false);
		return config;
	}

	private void postEvent(String device, String text) throws Exception {
		rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"t\",\"text\":\"" + text + "\"}");
	}

	/** Posts a marker event on a device with its own subscription and returns the events that came before it. */
	private int eventsBeforeMarker(String device, String markerDevice) throws Exception {
		// The probe is posted first, so if its device is subscribed, its event is queued ahead of
		// the marker's.
		postEvent(device, "probe");
		postEvent(markerDevice, "marker");
		int probes = 0;
		// next skips messages of other types. If the marker never arrives, next fails after its
		// ten-second wait.
		while (true) {
			Map<String, Object> p = payload(next("Event"));
			if ("marker".equals(p.get("text"))) return probes;
			probes++;
		}
	}

	@Test
	public void subscriptionsAreReferenceCounted() throws Exception {
		String device = createDevice("d");
		String marker = createDevice("m");
		AbstractSimpleTransport t = startTransport(quietConfig());
		// Surrounding spaces in the stream name are ignored. The marker device gets its own
		// subscription so that every count has an end.
		command(t, "Subscribe", map("streamName", " events ", "subscription", marker));
		command(t, "Subscribe", map("streamName", "events", "subscription", device));
		command(t, "Subscribe", map("streamName", "events", "subscription", device));
		// Two subscribes followed by one unsubscribe leave the device subscribed once, so its
		// probe still arrives.
		command(t, "Unsubscribe", map("streamName", "events", "subscription", device));
		assertEquals(1, eventsBeforeMarker(device, marker));
		command(t, "Unsubscribe", map("streamName", "events", "subscription", device));
		assertEquals(0, eventsBeforeMarker(device, marker));
	}

	@Test
	public void measurementSubscriptionsByAsset() throws Exception {
		String device = createDevice("d");
		String marker = createDevice("m");
		AbstractSimpleTransport t = startTransport(quietConfig());
		command(t, "Subscribe", map("streamName", "events", "subscription", marker));
		// The alarm and the probe show that subscribing by asset covers the device's alarms and
		// events as well as its measurements.
		command(t, "SubscribeMeasurements", map("assetId", device));
		rest("POST", "/alarm/alarms", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"a\"}");
		assertEquals(device, payload(next("Alarm")).get("source"));
		assertEquals(1, eventsBeforeMarker(device, marker));
		command(t, "UnsubscribeMeasurements", map("assetId", device));
		assertEquals(0, eventsBeforeMarker(device, marker));
	}

	@Test
	public void badCommandsAreReportedOrIgnored() throws Exception {
		AbstractSimpleTransport t = startTransport(quietConfig());
		// An unknown stream name produces an Error message for the host rather than an exception,
		// and its text ends with a space.
		command(t, "Subscribe", map("streamName", "nonsense", "subscription", "*"));
		Message error = next();
		assertEquals("com.raldemex.cumulocity.Error", error.getMetadataMap().get("sag.type"));
		assertEquals("Invalid stream name provided ", payload(error).get("message"));
		// Unsubscribing an id that was never subscribed is silently ignored.
		command(t, "Unsubscribe", map("streamName", "events", "subscription", "42"));
		// A command with no stream name throws straight out of the delivery call.
		assertThrows(IllegalArgumentException.class, () -> command(t, "Subscribe", map("subscription", "*")));
		// None of the commands after the Error produced a message.
		assertNull(toHost.poll(300, TimeUnit.MILLISECONDS));
	}

	@Test
	public void channelPrefixAndProxyApplyToEverything() throws Exception {
		String device = createDevice("d");
		Map<String, Object> config = config();
		// A host under the reserved .invalid domain never resolves. Every request, realtime
		// included, can therefore only succeed through the proxy, which is the stub server itself.
		config.put("url", "http://c8y.invalid");
		config.put("proxy", map("host", "localhost", "port", String.valueOf(server.getPort()), "username", "p", "password", "q"));
		// The prefix is prepended to every channel: device listing, completion, measurements and
		// fragments.
		config.put("notificationsChannelPrefix", "pre:");
		config.put("measurementFormat", "BOTH");
		config.put("requestAllDevices", true);
		startTransport(config);
		assertEquals("pre:cumulocity.devices", next("ManagedObject").getMetadataMap().get("sag.channel"));
		assertEquals("pre:cumulocity.devices", next("RequestAllDevicesComplete").getMetadataMap().get("sag.channel"));
		rest("POST", "/measurement/measurements", "{\"source\":{\"id\":\"" + device + "\"},\"c8y_T\":{\"T\":{\"value\":1}}}");
		assertEquals("pre:cumulocity.measurements", next("Measurement").getMetadataMap().get("sag.channel"));
		assertEquals("pre:cumulocity.measurement.fragments", next("MeasurementFragment").getMetadataMap().get("sag.channel"));
	}

	@Test
	public void microserviceSettingsComeFromTheEnvironment() throws Exception {
		createDevice("d");
		File chain = File.createTempFile("chain", ".json");
		chain.deleteOnExit();
		// The chain file has no url or credentials, so the child must take them from the
		// environment variables set below.
		Files.write(chain.toPath(), json(map("transport", Transport.class.getName(), "config", map("subscribeToAllMeasurements", false, "subscribeToDevices", false)))
				.getBytes(StandardCharsets.UTF_8));
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				"stubs.HostRunner", chain.getPath());
		pb.environment().putAll(Map.of("C8Y_BASEURL", url(), "C8Y_USER", "admin", "C8Y_TENANT", "t100", "C8Y_PASSWORD", "secret", "APPLICATION_KEY", "k"));
		// Discarding standard error keeps a full pipe from stalling the child.
		pb.redirectError(ProcessBuilder.Redirect.DISCARD);
		Process host = pb.start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(host.getInputStream(), StandardCharsets.UTF_8))) {
			String device = out.readLine();
			assertTrue(device, device.startsWith("com.raldemex.cumulocity.ManagedObject cumulocity.devices {"));
			assertTrue(device, device.contains("\"tenantId\":\"t100\""));
			assertTrue(out.readLine().startsWith("com.raldemex.cumulocity.RequestAllDevicesComplete"));
			// Closing the child's standard input should let it shut down; it must then exit with
			// status 0 within 20 seconds.
			host.getOutputStream().close();
			assertTrue(host.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, host.exitValue());
		} finally {
			// Kills the child if an assertion failed before it exited.
			host.destroyForcibly();
		}
	}

	@Test
	public void shutdownDropsSubscriptionsAndClosesTheRealtimeClient() throws Exception {
		String device = createDevice("d");
		AbstractSimpleTransport t = startTransport(config());
		postEvent(device, "before");
		assertNotNull(next("Event"));
		// Removing it from the list keeps the cleanup method from shutting it down a second time.
		transports.remove(t);
		t.shutdown();
		postEvent(device, "after");
		assertNull(toHost.poll(1, TimeUnit.SECONDS));
		// No thread whose name starts with "realtime-" may outlive shutdown.
		assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(th -> th.getName().startsWith("realtime-")));
		// A command sent after shutdown raises no error and delivers nothing.
		command(t, "Subscribe", map("streamName", "events", "subscription", device));
		assertNull(toHost.poll(300, TimeUnit.MILLISECONDS));
	}
}
