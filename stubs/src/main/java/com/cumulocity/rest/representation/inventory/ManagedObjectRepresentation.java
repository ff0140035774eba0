/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A managed object, read from its JSON map: the standard properties, and every other fragment in getAttrs().
 */
package com.cumulocity.rest.representation.inventory;

import com.cumulocity.model.DateTimeConverter;
import com.cumulocity.model.idtype.GId;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ManagedObjectRepresentation {
	private static final List<String> STANDARD = Arrays.asList("id", "self", "name", "type", "owner", "lastUpdated", "creationTime",
			"childDevices", "childAssets", "childAdditions", "deviceParents", "assetParents", "additionParents");

	private final Map<String, Object> json;

	public ManagedObjectRepresentation(Map<String, Object> json) {
		this.json = json;
	}

	public GId getId() {
		return json.get("id") == null ? null : new GId(json.get("id").toString());
	}

	public String getName() {
		return (String) json.get("name");
	}

	public String getType() {
		return (String) json.get("type");
	}

	public String getOwner() {
		return (String) json.get("owner");
	}

	public DateTime getLastUpdatedDateTime() {
		return DateTimeConverter.string2Date((String) json.get("lastUpdated"));
	}

	public DateTime getCreationDateTime() {
		return DateTimeConverter.string2Date((String) json.get("creationTime"));
	}

	public ManagedObjectReferenceCollectionRepresentation getChildDevices() {
		return references("childDevices");
	}

	public ManagedObjectReferenceCollectionRepresentation getChildAssets() {
		return references("childAssets");
	}

	public ManagedObjectReferenceCollectionRepresentation getChildAdditions() {
		return references("childAdditions");
	}

	public ManagedObjectReferenceCollectionRepresentation getDeviceParents() {
		return references("deviceParents");
	}

	public ManagedObjectReferenceCollectionRepresentation getAssetParents() {
		return references("assetParents");
	}

	public ManagedObjectReferenceCollectionRepresentation getAdditionParents() {
		return references("additionParents");
	}

	/** The fragments other than the standard properties. */
	public Map<String, Object> getAttrs() {
		// getAttrs builds a new map on each call, so putting into or removing from it leaves this
		// object unchanged, unlike the SDK, whose getAttrs returns the representation's own
		// attribute map.
		Map<String, Object> attrs = new HashMap<>(json);
		attrs.keySet().removeAll(STANDARD);
		return attrs;
	}

	@SuppressWarnings("unchecked")
	private ManagedObjectReferenceCollectionRepresentation references(String key) {
		Object value = json.get(key);
		return value instanceof Map ? new ManagedObjectReferenceCollectionRepresentation((Map<String, Object>) value) : null;
	}
}
