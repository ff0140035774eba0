/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A connection to a Cumulocity server.
 */
package com.cumulocity.sdk.client;

import com.cumulocity.sdk.client.inventory.InventoryApi;

public interface Platform {
	InventoryApi getInventoryApi();

	void close();
}
