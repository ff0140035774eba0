/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Told whether a subscription was accepted by the server.
 */
package com.cumulocity.sdk.client.notification;

public interface SubscribeOperationListener {
	void onSubscribingSuccess(String channelId);

	void onSubscribingError(String channelId, String message, Throwable throwable);
}
