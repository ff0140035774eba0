/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Turns what is subscribed to into the name of a realtime channel.
 */
package com.cumulocity.sdk.client.notification;

public interface SubscriptionNameResolver<ID> {
	String apply(ID id);
}
