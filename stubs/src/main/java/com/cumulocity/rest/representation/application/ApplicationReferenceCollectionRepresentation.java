/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The applications of a tenant.
 */
package com.cumulocity.rest.representation.application;

import com.cumulocity.rest.representation.CustomPropertiesMapRepresentation;

public class ApplicationReferenceCollectionRepresentation extends CustomPropertiesMapRepresentation {
}
