/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The query parameters of the inventory.
 */
package com.cumulocity.sdk.client.inventory;

import com.cumulocity.sdk.client.Param;
import com.cumulocity.sdk.client.QueryParam;

public enum InventoryParam implements Param {
	WITH_PARENTS("withParents");

	private final String name;

	InventoryParam(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	public static QueryParam withParents() {
		return new QueryParam(WITH_PARENTS, "true");
	}
}
