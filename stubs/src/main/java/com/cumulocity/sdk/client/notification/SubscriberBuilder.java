/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Builds a subscriber for an endpoint of a platform.
 */
package com.cumulocity.sdk.client.notification;

import com.cumulocity.sdk.client.PlatformImpl;

@SuppressWarnings("unchecked")
public class SubscriberBuilder<ID, M> {
	private PlatformImpl parameters;
	private String endpoint;
	private SubscriptionNameResolver<ID> subscriptionNameResolver;
	private Class<M> dataType;

	public static <ID, M> SubscriberBuilder<ID, M> anSubscriber() {
		return new SubscriberBuilder<>();
	}

	public SubscriberBuilder<ID, M> withParameters(PlatformImpl parameters) {
		this.parameters = parameters;
		return this;
	}

	public SubscriberBuilder<ID, M> withEndpoint(String endpoint) {
		this.endpoint = endpoint;
		return this;
	}

	public <I> SubscriberBuilder<I, M> withSubscriptionNameResolver(SubscriptionNameResolver<I> resolver) {
		SubscriberBuilder<I, M> self = (SubscriberBuilder<I, M>) this;
		self.subscriptionNameResolver = resolver;
		return self;
	}

	public <D> SubscriberBuilder<ID, D> withDataType(Class<D> dataType) {
		SubscriberBuilder<ID, D> self = (SubscriberBuilder<ID, D>) this;
		self.dataType = dataType;
		return self;
	}

	public Subscriber<ID, M> build() {
		return new SubscriberImpl<>(parameters, endpoint, subscriptionNameResolver, dataType);
	}
}
