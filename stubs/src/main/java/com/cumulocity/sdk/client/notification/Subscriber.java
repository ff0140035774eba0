/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * A realtime notifications client.
 */
package com.cumulocity.sdk.client.notification;

public interface Subscriber<ID, M> {
	Subscription<ID> subscribe(ID id, SubscribeOperationListener subscribeOperationListener, SubscriptionListener<ID, M> handler, boolean autoRetry);

	void disconnect();
}
