/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * The name of a query parameter.
 */
package com.cumulocity.sdk.client;

public interface Param {
	String getName();
}
