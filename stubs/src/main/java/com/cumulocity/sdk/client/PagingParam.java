/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The paging query parameters.
 */
package com.cumulocity.sdk.client;

public enum PagingParam implements Param {
	WITH_TOTAL_PAGES("withTotalPages"), PAGE_SIZE("pageSize"), CURRENT_PAGE("currentPage");

	private final String name;

	PagingParam(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}
}
