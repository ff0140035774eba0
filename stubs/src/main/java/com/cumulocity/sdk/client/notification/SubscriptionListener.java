/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Receives the notifications of a subscription.
 */
package com.cumulocity.sdk.client.notification;

public interface SubscriptionListener<ID, M> {
	void onNotification(Subscription<ID> subscription, M notification);

	void onError(Subscription<ID> subscription, Throwable ex);
}
