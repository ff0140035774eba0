/*
 * Holds the current tenant's name, domain name, tenant-creation flag and application references as
 * plain settable fields, on top of the custom property map inherited from
 * CustomPropertiesMapRepresentation.
 */
package com.raldemex.cumulocity;

import com.cumulocity.rest.representation.CustomPropertiesMapRepresentation;
import com.cumulocity.rest.representation.application.ApplicationReferenceCollectionRepresentation;

/**
 * Representation class for the current tenant
 */
public class CurrentTenantRepresentation extends CustomPropertiesMapRepresentation {
	

	private String name;

	private String domainName;

	/**
	 * Boxed Boolean, so getAllowCreateTenants returns null rather than false until a value has
	 * been set.
	 */
	private Boolean allowCreateTenants;
	
	private ApplicationReferenceCollectionRepresentation applications; // basically a list

	public void setName(String name) {
		this.name = name;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public void setAllowCreateTenants(Boolean allowCreateTenants) {
		this.allowCreateTenants = allowCreateTenants;
	}

	public void setApplications(ApplicationReferenceCollectionRepresentation applications) {
		this.applications = applications;
	}

	public String getName() {
		return name;
	}

	public String getDomainName() {
		return domainName;
	}

	public Boolean getAllowCreateTenants() {
		return allowCreateTenants;
	}
	
	/**
	 * Returns the stored collection reference itself, so changes made through it are seen by later
	 * calls here.
	 */
	public ApplicationReferenceCollectionRepresentation getApplications() {
		return applications;
	}
	
}
