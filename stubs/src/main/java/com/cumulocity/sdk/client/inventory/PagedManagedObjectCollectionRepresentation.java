/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * One page of managed objects; allPages() walks this page and every page after it.
 */
package com.cumulocity.sdk.client.inventory;

import com.cumulocity.rest.representation.CumulocityMediaType;
import com.cumulocity.rest.representation.inventory.ManagedObjectRepresentation;
import com.cumulocity.sdk.client.PagingParam;
import com.cumulocity.sdk.client.QueryParam;
import com.cumulocity.sdk.client.RestConnector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.svenson.JSONParser;

public class PagedManagedObjectCollectionRepresentation {
	private final RestConnector connector;
	private final String query;
	private final int currentPage;
	private final List<ManagedObjectRepresentation> managedObjects = new ArrayList<>();
	private final Integer totalPages;

	@SuppressWarnings("unchecked")
	PagedManagedObjectCollectionRepresentation(RestConnector connector, String query, int currentPage) {
		this.connector = connector;
		this.query = query;
		this.currentPage = currentPage;
		// This stub GETs its page over HTTP in its constructor, so each new instance, including
		// each nextPage() result, makes one request; the SDK class is instead filled from a
		// response that its collection resource has already fetched.
		String json = connector.getJson(query + "&" + new QueryParam(PagingParam.CURRENT_PAGE, String.valueOf(currentPage)),
				new CumulocityMediaType("managedObjectCollection").toString());
		Map<String, Object> page = JSONParser.defaultJSONParser().parse(Map.class, json);
		for (Object mo : (List<Object>) page.get("managedObjects"))
			managedObjects.add(new ManagedObjectRepresentation((Map<String, Object>) mo));
		Map<String, Object> statistics = (Map<String, Object>) page.get("statistics");
		Object total = statistics == null ? null : statistics.get("totalPages");
		totalPages = total == null ? null : ((Number) total).intValue();
	}

	/** The page after this one, or null when this is the last. */
	public PagedManagedObjectCollectionRepresentation nextPage() {
		if (managedObjects.isEmpty() || (totalPages != null && currentPage >= totalPages)) return null;
		return new PagedManagedObjectCollectionRepresentation(connector, query, currentPage + 1);
	}

	public Iterable<ManagedObjectRepresentation> allPages() {
		return () -> new Iterator<ManagedObjectRepresentation>() {
			PagedManagedObjectCollectionRepresentation page = PagedManagedObjectCollectionRepresentation.this;
			Iterator<ManagedObjectRepresentation> it = page.managedObjects.iterator();

			@Override
			public boolean hasNext() {
				while (!it.hasNext() && page != null) {
					page = page.nextPage();
					if (page != null) it = page.managedObjects.iterator();
				}
				return it.hasNext();
			}

			@Override
			public ManagedObjectRepresentation next() {
				if (!hasNext()) throw new NoSuchElementException();
				return it.next();
			}
		};
	}
}
