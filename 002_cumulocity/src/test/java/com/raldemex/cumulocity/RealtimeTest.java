/*
 * Posts measurements, events, alarms, operations, device updates and deletions to the stub server
 * and checks the message each becomes on the host side. Each test starts a transport and reads the
 * matching message type with next(type). What is checked is the conversion: ISO times become
 * seconds since the epoch as doubles, the tenant id is added, and fields are renamed, regrouped or
 * flattened.
 */
package com.raldemex.cumulocity;

import static org.junit.Assert.*;

import com.softwareag.connectivity.Message;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class RealtimeTest extends TransportTestSupport {

	/**
	 * The template takes a device id. It holds one fragment with one series plus a plain field,
	 * note, so both fragment handling and field pass-through can be checked.
	 */
	private static final String MEASUREMENT = "{\"source\":{\"id\":\"%s\"},\"type\":\"c8y_Temp\",\"time\":\"2026-01-01T00:00:10.000Z\","
			+ "\"c8y_Temperature\":{\"T\":{\"value\":21.5,\"unit\":\"C\"}},\"note\":\"n\"}";

	@Test
	public void measurementsReachTheHost() throws Exception {
		String device = createDevice("d");
		startTransport(config());
		rest("POST", "/measurement/measurements", String.format(MEASUREMENT, device));
		Message m = next("Measurement");
		assertEquals("cumulocity.measurements", m.getMetadataMap().get("sag.channel"));
		Map<String, Object> p = payload(m);
		assertEquals(device, p.get("source"));
		// The ISO time arrives as seconds since the epoch, as a double.
		assertEquals(1767225610.0, p.get("time"));
		assertEquals("t100", p.get("tenantId"));
		assertEquals("n", p.get("note"));
		// Fragments are gathered under measurements and no longer appear at the top level, while
		// note stays where it was.
		assertEquals(Map.of("c8y_Temperature", Map.of("T", Map.of("value", 21.5, "unit", "C"))), p.get("measurements"));
		assertFalse(p.containsKey("c8y_Temperature"));
	}

	@Test
	public void measurementFragmentsPerFormat() throws Exception {
		String device = createDevice("d");
		Map<String, Object> fragmentsOnly = config();
		fragmentsOnly.put("measurementFormat", "FRAGMENT_ONLY");
		startTransport(fragmentsOnly);
		rest("POST", "/measurement/measurements", String.format(MEASUREMENT, device));
		// The very next message is taken, not the next of a type, so nothing may come before the
		// fragment.
		Message f = next();
		assertEquals("com.raldemex.cumulocity.MeasurementFragment", f.getMetadataMap().get("sag.type"));
		assertEquals("cumulocity.measurement.fragments", f.getMetadataMap().get("sag.channel"));
		Map<String, Object> p = payload(f);
		assertEquals("c8y_Temperature", p.get("valueFragment"));
		assertEquals("T", p.get("valueSeries"));
		assertEquals(21.5, p.get("value"));
		assertEquals("C", p.get("unit"));
		assertEquals(device, p.get("source"));
		// The tenant id goes into params, not the top level.
		assertEquals(Map.of("tenantId", "t100"), p.get("params"));
		// Nothing follows, so this format sends no full Measurement.
		assertNull(toHost.poll(500, TimeUnit.MILLISECONDS));

		// The first transport leaves the list before it is shut down, so cleanup does not repeat
		// the shutdown and only the new transport sees the next measurement.
		transports.remove(0).shutdown();
		Map<String, Object> both = config();
		// Surrounding spaces in the format are ignored.
		both.put("measurementFormat", " BOTH ");
		startTransport(both);
		rest("POST", "/measurement/measurements", String.format(MEASUREMENT, device));
		assertNotNull(next("Measurement"));
		assertNotNull(next("MeasurementFragment"));
	}

	@Test
	public void eventsAlarmsOperationsAndDeviceUpdatesReachTheHost() throws Exception {
		String device = createDevice("d");
		Map<String, Object> config = config();
		// Turns on the operations subscription, which the other tests leave unset.
		config.put("subscribeToOperations", true);
		startTransport(config);

		rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"door\",\"text\":\"open\",\"time\":\"2026-01-01T00:00:01.500Z\"}");
		Map<String, Object> event = payload(next("Event"));
		assertEquals(device, event.get("source"));
		// The .500 milliseconds survive as half a second.
		assertEquals(1767225601.5, event.get("time"));
		assertEquals("CREATED", event.get(".raldemex_notificationType"));

		rest("POST", "/alarm/alarms", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"hot\",\"severity\":\"MAJOR\",\"firstOccurrenceTime\":\"2026-01-01T00:00:02.000Z\"}");
		Message alarm = next("Alarm");
		// Alarms travel on the measurements channel.
		assertEquals("cumulocity.measurements", alarm.getMetadataMap().get("sag.channel"));
		assertEquals(1767225602.0, payload(alarm).get("firstOccurrenceTime"));
		assertEquals("MAJOR", payload(alarm).get("severity"));

		rest("POST", "/devicecontrol/operations", "{\"deviceId\":\"" + device + "\",\"c8y_Restart\":{}}");
		Map<String, Object> operation = payload(next("Operation"));
		assertEquals(device, operation.get("source"));
		// deviceId is renamed to source.
		assertFalse(operation.containsKey("deviceId"));
		assertEquals("t100", operation.get("tenantId"));

		rest("PUT", "/inventory/managedObjects/" + device, "{\"c8y_SupportedMeasurements\":[\"c8y_Temperature\"],\"c8y_Position\":{\"lat\":\"1.5\",\"alt\":\"high\"},"
				+ "\"childAssets\":{\"references\":[{\"managedObject\":{\"id\":\"7\"}}]}}");
		Message update = next("ManagedObject");
		assertEquals("cumulocity.devices", update.getMetadataMap().get("sag.channel"));
		Map<String, Object> mo = payload(update);
		assertEquals("UPDATED", mo.get(".raldemex_notificationType"));
		assertEquals(List.of("c8y_Temperature"), mo.get("supportedMeasurements"));
		// The numeric-looking lat stays in position as the string it was sent as. The non-numeric
		// alt moves out under a dotted key of its own.
		assertEquals(Map.of("lat", "1.5"), mo.get("position"));
		assertEquals("high", mo.get("c8y_Position.alt"));
		// Child asset references are reduced to a list of their ids.
		assertEquals(List.of("7"), mo.get("childAssetIds"));
		assertTrue(mo.get("lastUpdated") instanceof Double);
	}

	@Test
	public void deletionsReachTheHost() throws Exception {
		String device = createDevice("d");
		startTransport(config());
		// The ids assigned by the server are kept so the deletion notifications can be matched
		// against them.
		String measurement = (String) rest("POST", "/measurement/measurements", String.format(MEASUREMENT, device)).get("id");
		String event = (String) rest("POST", "/event/events", "{\"source\":{\"id\":\"" + device + "\"},\"type\":\"door\"}").get("id");
		rest("DELETE", "/measurement/measurements/" + measurement, null);
		// A deleted measurement carries only its id and the tenant id.
		assertEquals(Map.of("id", measurement, "tenantId", "t100"), payload(next("MeasurementDeleted")));
		rest("DELETE", "/event/events/" + event, null);
		assertEquals(event, payload(next("EventDeleted")).get("id"));
		rest("DELETE", "/inventory/managedObjects/" + device, null);
		// Device deletions, like device updates, use the devices channel.
		Message deleted = next("ManagedObjectDeleted");
		assertEquals("cumulocity.devices", deleted.getMetadataMap().get("sag.channel"));
		assertEquals(device, payload(deleted).get("id"));
	}
}
