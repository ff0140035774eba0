/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A reference to a managed object.
 */
package com.cumulocity.rest.representation.inventory;

public class ManagedObjectReferenceRepresentation {
	private final ManagedObjectRepresentation managedObject;

	public ManagedObjectReferenceRepresentation(ManagedObjectRepresentation managedObject) {
		this.managedObject = managedObject;
	}

	public ManagedObjectRepresentation getManagedObject() {
		return managedObject;
	}
}
