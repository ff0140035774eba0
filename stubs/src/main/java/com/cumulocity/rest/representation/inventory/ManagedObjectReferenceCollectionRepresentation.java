/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A collection of references to managed objects, read from {"references": [{"managedObject": {...}}]}.
 */
package com.cumulocity.rest.representation.inventory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManagedObjectReferenceCollectionRepresentation {
	private final List<ManagedObjectReferenceRepresentation> references = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public ManagedObjectReferenceCollectionRepresentation(Map<String, Object> json) {
		Object refs = json.get("references");
		if (refs instanceof List) {
			for (Object ref : (List<Object>) refs) {
				Object mo = ref instanceof Map ? ((Map<String, Object>) ref).get("managedObject") : null;
				if (mo instanceof Map) references.add(new ManagedObjectReferenceRepresentation(new ManagedObjectRepresentation((Map<String, Object>) mo)));
			}
		}
	}

	public List<ManagedObjectReferenceRepresentation> getReferences() {
		return references;
	}
}
