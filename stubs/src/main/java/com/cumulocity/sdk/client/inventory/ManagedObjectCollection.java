/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The managed objects that match a filter, fetched a page at a time.
 */
package com.cumulocity.sdk.client.inventory;

import com.cumulocity.sdk.client.PagingParam;
import com.cumulocity.sdk.client.QueryParam;
import com.cumulocity.sdk.client.RestConnector;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ManagedObjectCollection {
	private final RestConnector connector;
	private final InventoryFilter filter;

	ManagedObjectCollection(RestConnector connector, InventoryFilter filter) {
		this.connector = connector;
		this.filter = filter;
	}

	/** Fetches the first page of pageSize objects. */
	public PagedManagedObjectCollectionRepresentation get(int pageSize, QueryParam... params) {
		StringBuilder query = new StringBuilder("/inventory/managedObjects?");
		if (filter.getFragmentType() != null)
			query.append("fragmentType=").append(URLEncoder.encode(filter.getFragmentType(), StandardCharsets.UTF_8)).append('&');
		query.append(new QueryParam(PagingParam.PAGE_SIZE, String.valueOf(pageSize)));
		for (QueryParam p : params) query.append('&').append(p);
		return new PagedManagedObjectCollectionRepresentation(connector, query.toString(), 1);
	}
}
