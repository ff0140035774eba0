/*
 * Checks configuration validation in the transport constructor and what start and host-ready then
 * do. Creation goes through the host runner's reflective path, so constructor failures arrive
 * wrapped in InvocationTargetException. The start tests read the device listing that host-ready
 * sends when requestAllDevices is true.
 */
package com.raldemex.cumulocity;

import static org.junit.Assert.*;

import com.softwareag.connectivity.Message;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransportStartTest extends TransportTestSupport {

	@Test
	public void configWithoutRequiredKeysOrWithBadFormatFailsTheConstructor() {
		Map<String, Object> noUrl = config();
		noUrl.remove("url");
		// The cause is the constructor's own IllegalArgumentException, and its message names the
		// missing key.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> create(noUrl));
		assertTrue(e.getCause() instanceof IllegalArgumentException);
		assertTrue(e.getCause().getMessage().contains("url"));

		Map<String, Object> emptyPassword = config();
		// An empty password is rejected in the same way as a missing url.
		emptyPassword.put("password", "");
		assertTrue(assertThrows(InvocationTargetException.class, () -> create(emptyPassword)).getCause() instanceof IllegalArgumentException);

		Map<String, Object> badFormat = config();
		// An unknown format is rejected with a message naming the setting.
		badFormat.put("measurementFormat", "SOMETIMES");
		assertTrue(assertThrows(InvocationTargetException.class, () -> create(badFormat)).getCause().getMessage().contains("measurementFormat"));
	}

	@Test
	public void startLooksUpTheTenantWhenNoneIsConfigured() throws Exception {
		createDevice("d1");
		Map<String, Object> config = config();
		config.put("requestAllDevices", true);
		startTransport(config);
		// The username carries no tenant, so the tenant id was looked up from the server during
		// start.
		assertEquals("t100", payload(next("ManagedObject")).get("tenantId"));
	}

	@Test
	public void tenantGivenAsTenantSlashUser() throws Exception {
		createDevice("d1");
		Map<String, Object> config = config();
		// The tenant comes from the part before the slash, and a trailing slash on the url is
		// tolerated.
		config.put("username", "t100/admin");
		config.put("url", url() + "/");
		config.put("requestAllDevices", true);
		startTransport(config);
		assertEquals("t100", payload(next("ManagedObject")).get("tenantId"));
	}

	@Test
	public void hostReadyListsEveryDeviceThenCompletes() throws Exception {
		String d1 = createDevice("d1");
		// The site lacks the device marker fragment, so it stays out of the listing, which holds
		// only the two devices.
		rest("POST", "/inventory/managedObjects", "{\"name\":\"building\",\"type\":\"site\"}");
		String d2 = createDevice("d2");
		rest("PUT", "/inventory/managedObjects/" + d1, "{\"c8y_SupportedOperations\":[\"c8y_Restart\"],\"c8y_Position\":{\"lat\":1.5,\"lng\":\"x2\"},"
				+ "\"childDevices\":{\"references\":[{\"managedObject\":{\"id\":\"" + d2 + "\"}}]}}");
		Map<String, Object> config = config();
		config.put("requestAllDevices", true);
		config.put("subscribeToAllMeasurements", false);
		config.put("subscribeToDevices", false);
		startTransport(config);

		Message first = next();
		Message second = next();
		Message complete = next();
		// Nothing follows the completion message.
		assertTrue(toHost.isEmpty());
		for (Message m : new Message[] { first, second }) {
			assertEquals("com.raldemex.cumulocity.ManagedObject", m.getMetadataMap().get("sag.type"));
			assertEquals("cumulocity.devices", m.getMetadataMap().get("sag.channel"));
		}
		Map<String, Object> device1 = payload(first);
		assertEquals(d1, device1.get("id"));
		assertEquals("admin", device1.get("owner"));
		assertTrue(device1.get("creationTime") instanceof Double);
		assertEquals(List.of("c8y_Restart"), device1.get("supportedOperations"));
		// d1's child reference appears here as childDeviceIds and on d2 as deviceParentIds.
		assertEquals(List.of(d2), device1.get("childDeviceIds"));
		// The non-numeric lng moves to a dotted key, while the numeric lat stays in position.
		assertEquals("x2", device1.get("c8y_Position.lng"));
		assertEquals(Map.of("lat", 1.5), device1.get("position"));
		assertEquals(List.of(d1), payload(second).get("deviceParentIds"));
		assertEquals("com.raldemex.cumulocity.RequestAllDevicesComplete", complete.getMetadataMap().get("sag.type"));
		assertEquals("", payload(complete).get("msg"));
	}
}
