/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A filter of the inventory query.
 */
package com.cumulocity.sdk.client.inventory;

public class InventoryFilter {
	private String fragmentType;

	public InventoryFilter byFragmentType(String fragmentType) {
		this.fragmentType = fragmentType;
		return this;
	}

	/** The fragment of a class is its full name with '_' for '.', e.g. c8y_IsDevice. */
	public InventoryFilter byFragmentType(Class<?> fragmentClass) {
		return byFragmentType(fragmentClass.getName().replace('.', '_'));
	}

	public String getFragmentType() {
		return fragmentType;
	}
}
