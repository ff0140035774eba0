/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The inventory of managed objects.
 */
package com.cumulocity.sdk.client.inventory;

import com.cumulocity.sdk.client.RestConnector;

public class InventoryApi {
	private final RestConnector connector;

	public InventoryApi(RestConnector connector) {
		this.connector = connector;
	}

	public ManagedObjectCollection getManagedObjectsByFilter(InventoryFilter filter) {
		return new ManagedObjectCollection(connector, filter);
	}
}
