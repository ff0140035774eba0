/*
 * Replacement for the part of the Cumulocity Java SDK (not served by any registry) that the transports call.
 * Realtime notifications through a CometD BayeuxClient (long polling) on <url>/<endpoint>, held in the
 * field session; each Bayeux message {realtimeAction, data} becomes an instance of the data type.
 */
package com.cumulocity.sdk.client.notification;

import com.cumulocity.sdk.client.PlatformImpl;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cometd.bayeux.client.ClientSessionChannel;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class SubscriberImpl<ID, M> implements Subscriber<ID, M> {
	private static final long TIMEOUT_MS = 10000;

	private final PlatformImpl parameters;
	private final String endpoint;
	private final SubscriptionNameResolver<ID> subscriptionNameResolver;
	private final Class<M> dataType;
	private HttpClient httpClient;
	private BayeuxClient session;

	SubscriberImpl(PlatformImpl parameters, String endpoint, SubscriptionNameResolver<ID> subscriptionNameResolver, Class<M> dataType) {
		this.parameters = parameters;
		this.endpoint = endpoint;
		this.subscriptionNameResolver = subscriptionNameResolver;
		this.dataType = dataType;
	}

	/** Connects on first use. */
	private synchronized BayeuxClient session() throws Exception {
		if (session != null) return session;
		httpClient = new HttpClient();
		QueuedThreadPool threads = new QueuedThreadPool();
		threads.setName("realtime-" + endpoint);
		threads.setDaemon(true);
		httpClient.setExecutor(threads);
		httpClient.setScheduler(new ScheduledExecutorScheduler("realtime-scheduler", true));
		if (parameters.usesProxy()) httpClient.getProxyConfiguration().getProxies().add(new HttpProxy(parameters.getProxyHost(), parameters.getProxyPort()));
		httpClient.start();
		LongPollingTransport transport = new LongPollingTransport(new HashMap<>(), httpClient) {
			@Override
			protected void customize(Request request) {
				request.header("Authorization", parameters.getCumulocityCredentials().getAuthenticationString());
				if (parameters.getCumulocityCredentials().getApplicationKey() != null)
					request.header("X-Cumulocity-Application-Key", parameters.getCumulocityCredentials().getApplicationKey());
				if (parameters.getProxyAuthorization() != null) request.header("Proxy-Authorization", parameters.getProxyAuthorization());
			}
		};
		BayeuxClient client = new BayeuxClient(parameters.getHost() + "/" + endpoint, transport);
		client.handshake();
		if (!client.waitFor(TIMEOUT_MS, BayeuxClient.State.CONNECTED)) {
			client.disconnect();
			httpClient.stop();
			throw new IllegalStateException("Realtime handshake with " + parameters.getHost() + "/" + endpoint + " failed");
		}
		session = client;
		return client;
	}

	/**
	 * The autoRetry argument is ignored in this stub, so a subscription is not renewed after the
	 * connection fails; in the Cumulocity SDK, true makes the subscription renew itself after an
	 * error.
	 */
	@Override
	public Subscription<ID> subscribe(ID id, SubscribeOperationListener subscribeOperationListener, SubscriptionListener<ID, M> handler, boolean autoRetry) {
		String channelId = subscriptionNameResolver.apply(id);
		ClientSessionChannel channel;
		try {
			channel = session().getChannel(channelId);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot subscribe to " + channelId + ": " + e.getMessage(), e);
		}
		SubscriptionImpl subscription = new SubscriptionImpl(channel, handler);
		CountDownLatch acknowledged = new CountDownLatch(1);
		channel.subscribe(subscription, reply -> {
			if (reply.isSuccessful()) subscribeOperationListener.onSubscribingSuccess(channelId);
			else subscribeOperationListener.onSubscribingError(channelId, String.valueOf(reply.get("error")), null);
			acknowledged.countDown();
		});
		try {
			acknowledged.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return subscription;
	}

	private class SubscriptionImpl implements Subscription<ID>, ClientSessionChannel.MessageListener {
		private final ClientSessionChannel channel;
		private final SubscriptionListener<ID, M> handler;

		SubscriptionImpl(ClientSessionChannel channel, SubscriptionListener<ID, M> handler) {
			this.channel = channel;
			this.handler = handler;
		}

		@Override
		public void onMessage(ClientSessionChannel c, org.cometd.bayeux.Message message) {
			M notification;
			try {
				notification = JSONParser.defaultJSONParser().parse(dataType, JSON.defaultJSON().forValue(message.getData()));
			} catch (RuntimeException e) {
				handler.onError(this, e);
				return;
			}
			handler.onNotification(this, notification);
		}

		@Override
		public void unsubscribe() {
			channel.unsubscribe(this);
		}
	}

	@Override
	public synchronized void disconnect() {
		try {
			if (session != null && !session.isDisconnected()) session.disconnect(1000);
		} finally {
			if (httpClient != null) {
				try {
					httpClient.stop();
				} catch (Exception e) {
					throw new IllegalStateException("Cannot stop the realtime client: " + e, e);
				}
			}
		}
	}
}
