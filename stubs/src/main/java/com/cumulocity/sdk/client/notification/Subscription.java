/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * One subscription of a subscriber.
 */
package com.cumulocity.sdk.client.notification;

public interface Subscription<ID> {
	void unsubscribe();
}
