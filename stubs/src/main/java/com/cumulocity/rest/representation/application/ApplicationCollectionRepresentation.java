/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A list of applications.
 */
package com.cumulocity.rest.representation.application;

import java.util.ArrayList;
import java.util.List;

import com.cumulocity.rest.representation.CustomPropertiesMapRepresentation;
import org.svenson.JSONTypeHint;

public class ApplicationCollectionRepresentation extends CustomPropertiesMapRepresentation {
	private List<ApplicationRepresentation> applications = new ArrayList<>();

	public List<ApplicationRepresentation> getApplications() {
		return applications;
	}

	@JSONTypeHint(ApplicationRepresentation.class)
	public void setApplications(List<ApplicationRepresentation> applications) {
		this.applications = applications;
	}
}
