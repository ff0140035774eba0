/*
 * Connects a connectivity chain to a Cumulocity IoT tenant and turns its realtime notifications
 * and inventory into host messages. The constructor reads the configuration and environment into
 * credential, proxy and measurement-format fields. start() resolves the tenant when needed and
 * builds the platform, inventory API and Bayeux subscriber. hostReady() makes the default wildcard
 * subscriptions and can page every device. Host messages are routed by their "sag.type" to
 * handlers that add or drop reference-counted subscriptions in the shared subscriptions map while
 * holding its lock. shutdown() sets chainStopped, which turns sending and dispatching into no-ops,
 * then releases subscriptions, subscriber and platform.
 */
package com.raldemex.cumulocity;

import com.raldemex.util.StringUtil;
import com.cumulocity.model.DateTimeConverter;
import com.cumulocity.model.authentication.CumulocityBasicCredentials;
import com.cumulocity.rest.representation.CumulocityMediaType;
import com.cumulocity.rest.representation.inventory.ManagedObjectReferenceCollectionRepresentation;
import com.cumulocity.rest.representation.inventory.ManagedObjectRepresentation;
import com.cumulocity.sdk.client.PagingParam;
import com.cumulocity.sdk.client.Platform;
import com.cumulocity.sdk.client.PlatformImpl;
import com.cumulocity.sdk.client.QueryParam;
import com.cumulocity.sdk.client.RestConnector;
import com.cumulocity.sdk.client.inventory.InventoryApi;
import com.cumulocity.sdk.client.inventory.InventoryFilter;
import com.cumulocity.sdk.client.inventory.InventoryParam;
import com.cumulocity.sdk.client.inventory.PagedManagedObjectCollectionRepresentation;
import com.cumulocity.sdk.client.notification.SubscribeOperationListener;
import com.cumulocity.sdk.client.notification.Subscriber;
import com.cumulocity.sdk.client.notification.SubscriberBuilder;
import com.cumulocity.sdk.client.notification.Subscription;
import com.cumulocity.sdk.client.notification.SubscriptionListener;
import com.cumulocity.sdk.client.notification.SubscriptionNameResolver;
import com.softwareag.connectivity.AbstractSimpleTransport;
import com.softwareag.connectivity.Message;
import com.softwareag.connectivity.PluginConstructorParameters;
import com.softwareag.connectivity.util.MapExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.cometd.bayeux.client.ClientSession;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.ClientTransport;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.svenson.JSON;
import org.svenson.JSONParser;

public class Transport extends AbstractSimpleTransport {

	/**
	 * Holds the SDK subscriptions created for one stream/asset key, with the number of subscribe
	 * requests sharing them. count starts at 1 for the request that created the entry.
	 * processSubscriptions increments it for each repeat request, and doUnsubscriptions lowers it
	 * through unsubscribeOneCount.
	 */
	class RefCountedSubscription {
		long count = 1;
		List<Subscription<String>> subscriptions;

		public RefCountedSubscription(List<Subscription<String>> subs) {
			subscriptions = subs;
		}

		public void shutdown() {
			for (Subscription<String> s : subscriptions) {
				// Each unsubscribe is tried on its own, so one failing subscription does not stop
				// the rest from being released. Errors are discarded.
				try {
					s.unsubscribe();
				} catch (Throwable e) {
				}
			}
			// Emptying the list means a later shutdown call on the same object iterates nothing.
			subscriptions.clear();
		}

		/**
		 * Returns true only when the last holder leaves, after all subscriptions have been shut
		 * down; the caller then removes the map entry. Example: two subscribe requests give count
		 * 2. The first unsubscribe leaves 1 and returns false, and the second reaches 0 and
		 * returns true.
		 */
		public boolean unsubscribeOneCount() {
			count--;
			if (count == 0) {
				shutdown();
				return true;
			}
			return false;
		}
	}

	/**
	 * Null until start() succeeds; shutdown() closes it when set.
	 */
	private Platform platform = null;
	/**
	 * Built in the constructor, possibly with a null tenant, and rebuilt in start() once the
	 * current tenant has been looked up.
	 */
	private CumulocityBasicCredentials credentials;
	/**
	 * Taken from config, the environment or the "tenant/user" form of the username. It stays null
	 * until start() asks the platform. setTenantId copies it into every outgoing payload.
	 */
	private String tenant;
	private String username;
	private String password;
	private String appKey;
	private String url;
	private String proxyHost;
	private String proxyPort;
	private String proxyUsername;
	private String proxyPassword;
	/**
	 * Defaults to the empty string, which leaves channels unchanged. Any other value is prepended
	 * to each outgoing "sag.channel".
	 */
	private String notificationsChannelPrefix;

	/**
	 * The tier on which this microservice is running.
	 * 
	 * If true - MULTI_TENANT microservice isolation enabled on this tier. If false
	 * - PER_TENANT microservice isolation enabled (default)
	 */
	private final boolean isMultiTenantMicroservice;

	/**
	 * Set from config, and forced to true when C8Y_BASEURL is present in the environment.
	 */
	private boolean forceInitialHost = false;

	private InventoryApi inventoryApi;
	/**
	 * Volatile because shutdown() and start() write it while notification threads, batch handlers
	 * and device paging read it. When it is true, sendMessageToHost and
	 * deliverMessageTowardsTransport drop their input.
	 */
	private volatile boolean chainStopped;
	private SubscribeOperationListener subscriptionListenerLogger = null;
	/**
	 * Created in start(); every subscription made by processSubscriptions goes through it.
	 */
	private Subscriber<String, NotificationHandler> bayeuxSubscriber = null;
	/**
	 * Keyed by getSubscriptionKey, for example "measurements_*". Callers change it while
	 * synchronized on this map itself.
	 */
	private Map<String, RefCountedSubscription> subscriptions = new HashMap<>();
	/**
	 * Decides whether measurement notifications become whole measurement messages, per-series
	 * fragment messages, or both. validateParams may replace the default.
	 */
	private MeasurementFormat measurementFormat = MeasurementFormat.MEASUREMENT_ONLY;

	/**
	 * Class Constructor
	 * 
	 * @param logger
	 * @param params
	 * @throws Exception
	 */
	public Transport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws Exception {
		// isMultiTenantMicroservice has to be assigned before validateParams runs, because
		// validateParams reads it to decide where the credentials come from.
		super(logger, params);

		// Check if CumulocityIoT chain is used for a multi-tenant microservice
		this.isMultiTenantMicroservice = "MULTI_TENANT".equals(
				System.getenv().getOrDefault("C8Y_MICROSERVICE_ISOLATION", "PER_TENANT"));
		// In multi-tenant mode, a chain whose id is the legacy name cannot be constructed at all.
		if (isMultiTenantMicroservice && "CumulocityIoT".equals(chainId))
			throw new Exception(
					"The legacy CumulocityIoT chain cannot be used for multi-tenant microservices. Please remove the existing CumulocityIoT connectivity bundle from the project and add it again.");

		validateParams(config);
		logCumulocityClientSDKVersion();
		// The tenant may still be null here; start() then looks it up and rebuilds these
		// credentials.
		this.credentials = new CumulocityBasicCredentials(username, tenant, password, appKey, null);

		// Handlers are registered at construction, so deliverMessageTowardsTransport can route
		// messages as soon as they arrive.
		initHandlers();
	}

	/**
	 * Tries to log Cumulocity SDK version by locating library java-client and
	 * parsing its name
	 */
	private void logCumulocityClientSDKVersion() {
		// Matches a whole Class-path element and captures the text between "java-client-" and
		// ".jar". For example, "cumulocity_sdk/java-client-abc.jar" logs "abc".
		Pattern pattern = Pattern.compile("^cumulocity_sdk/java-client-(.*).jar$");
		try {
			// Scans every manifest visible to the class loader, and the first matching element
			// ends the search. When nothing matches, or reading fails after the error is logged,
			// control falls through to the "unknown" line.
			Enumeration<URL> resources = getClass().getClassLoader().getResources("META-INF/MANIFEST.MF");
			while (resources.hasMoreElements()) {
				Manifest manifest;
				try (InputStream in = resources.nextElement().openStream()) {
					manifest = new Manifest(in);
				}
				Attributes attributes = manifest.getMainAttributes();
				// Attribute names in a manifest compare case-insensitively, so this lookup also
				// finds a "Class-Path" header.
				String classpath = attributes.getValue("Class-path");
				if (classpath != null) {
					for (String classPathElement : classpath.split(" ")) {
						Matcher m = pattern.matcher(classPathElement);
						if (m.find()) {
							logger.info("Cumulocity SDK version: {}", m.group(1));
							return;
						}
					}
				}
			}
		} catch (IOException e) {
			logger.error("Error while getting Cumulocity SDK version", e);
		}
		logger.info("Cumulocity SDK version: unknown");
	}

	/**
	 * Add proxy configuration to the given platform
	 * 
	 * @param platformImpl
	 */
	private void addProxyConfiguration(PlatformImpl platformImpl) {
		// Proxy settings are applied only when both host and port are non-empty. Host and port are
		// strings, so an empty value is skipped here rather than failing later.
		if (StringUtil.isEmptyString(proxyHost) || StringUtil.isEmptyString(proxyPort)) {
			logger.debug("Proxy host and/or port are not configured. HTTP proxy will not be used.");
		} else {
			platformImpl.setProxyHost(proxyHost);
			try {
				// A port that is not an integer is logged as a warning instead of making start()
				// fail.
				platformImpl.setProxyPort(Integer.parseInt(proxyPort));
			} catch (NumberFormatException e) {
				logger.warn(String.format(
						"Proxy port should be an integer. Caught excpetion while parsing: %s. HTTP proxy will not be used.",
						e.getMessage()));
			}
			platformImpl.setProxyUserId(proxyUsername);
			platformImpl.setProxyPassword(proxyPassword);
		}
	}
	
	/**
	 * Creates PlatformImpl object using forceInitialHost and proxy settings.
	 * 
	 * @param url
	 * @param credentials
	 * @return
	 */
	private PlatformImpl createPlatformImpl(String url, CumulocityBasicCredentials credentials) {
		// Each platform built here gets the same host-forcing and proxy settings. This keeps the
		// temporary tenant-lookup platform and the final platform alike.
		PlatformImpl platformImpl = new PlatformImpl(url, credentials);
		platformImpl.setForceInitialHost(forceInitialHost);
		addProxyConfiguration(platformImpl);
		platformImpl.setAlwaysCloseConnection(true);
		
		return platformImpl;
	}

	/**
	 * Method to start the chain to Cumulocity IoT
	 */
	public void start() {
		// started stays false if any step below throws. The finally block then runs shutdown() to
		// release whatever was already built, and the original exception still propagates.
		boolean started = false;
		// Reset so that a chain started again after shutdown() sends messages once more.
		chainStopped = false;
		try {
			// to get the current tenant, we should use the PlatformImpl object without the tenant id in the credentials
			PlatformImpl platformImpl = createPlatformImpl(url, credentials); 
			
			// The tenant is null when neither config nor a "tenant/user" username supplied it. GET
			// /tenant/currentTenant is then called with tenant-less credentials. After that, the
			// credentials are rebuilt with the tenant and the platform is replaced by one carrying
			// them.
			if (this.tenant == null) {
				try (RestConnector restConnector = (RestConnector) platformImpl.createRestConnector()) {
					CurrentTenantRepresentation currentTenant = restConnector.get("/tenant/currentTenant",
							new CumulocityMediaType("currentTenant"), CurrentTenantRepresentation.class);
					this.tenant = currentTenant.getName();
				} catch (Exception e) {
					// without a tenant the lookup itself failed: the chain cannot run, so start fails
					if (this.tenant == null) throw new IllegalStateException("Failed to get the current tenant: " + e, e);
					// Reached only when the tenant was already assigned, which means the exception
					// came from closing the connector at the end of try-with-resources, so a
					// warning is enough.
					logger.warn("Failed to close RestConnector: " + e);
				}
				this.credentials = new CumulocityBasicCredentials(username, tenant, password, appKey, null);
				// The temporary lookup platform is closed before it is replaced, so its resources
				// are not left open.
				platformImpl.close();
				platformImpl = createPlatformImpl(url, credentials);
			}
			this.platform = platformImpl;
			
			inventoryApi = this.platform.getInventoryApi();
			this.bayeuxSubscriber = SubscriberBuilder.anSubscriber()
					.withParameters(platformImpl)
					.withEndpoint("notification/realtime")
					.withSubscriptionNameResolver(new Identity())
					.withDataType(NotificationHandler.class)
					.build();

			// shutdown() later casts this to SubscribeResponseListener to silence it.
			subscriptionListenerLogger = new SubscribeResponseListener(logger);
			started = true;
		} finally {
			try {
				if (!started)
					shutdown();
			} catch (Exception e) {
				String msg = "Shutdown threw";
				logger.debug(msg, e);
				sendErrorMessage(msg + " " + e.getMessage(), null);
			}
		}
		// Reached only on success, because any failure above propagates out of the try.
		logger.info("Raldemex Connectivity For Cumulocity IoT : Connected to Cumulocity IoT");
	}

	/**
	 * Locates the SDK's SubscriberImpl, either directly or through the private "subscriber" field
	 * of a TypedSubscriber. It reads that object's private "session" and aborts every known
	 * transport of a BayeuxClient session. It then disconnects the session and the subscriber. If
	 * the implementation cannot be recognised, or any step throws, it falls back to
	 * bayeuxSubscriber.disconnect().
	 */
	private void closeBayeuxSubscriberUsingReflection() {
		if (bayeuxSubscriber == null)
			return;

		Predicate<Subscriber<?, ?>> isSubscriberImplObject = s -> s != null
				&& "com.cumulocity.sdk.client.notification.SubscriberImpl".equals(s.getClass().getName());

		// Returns null after a warning when the field is missing or unreadable, so each caller
		// checks the result for null. getDeclaredField searches only the object's own class, not
		// its superclasses.
		BiFunction<Object, String, Object> fieldGetter = (obj, name) -> {
			try {
				Field field = obj.getClass().getDeclaredField(name);
				field.setAccessible(true);
				return field.get(obj);
			} catch (Exception e) {
				logger.warn("Unable to get field " + name + " using reflection on object " + obj);
				return null;
			}
		};

		try {
			Subscriber<?, ?> subscriberImpl = null;
			if (isSubscriberImplObject.test(bayeuxSubscriber)) {
				subscriberImpl = bayeuxSubscriber;
			} else if (bayeuxSubscriber.getClass().getName()
					.equals("com.cumulocity.sdk.client.notification.TypedSubscriber")) {
				Subscriber<?, ?> subscriber = (Subscriber<?, ?>) fieldGetter.apply(bayeuxSubscriber, "subscriber");
				if (isSubscriberImplObject.test(subscriber)) {
					subscriberImpl = subscriber;
				}
			}

			if (subscriberImpl == null) {
				// The SDK subscriber implementation was not recognised; close bayeuxSubscriber
				// in the normal way instead.
				bayeuxSubscriber.disconnect();
				return;
			}

			ClientSession session = (ClientSession) fieldGetter.apply(subscriberImpl, "session");

			if (session instanceof BayeuxClient) {
				BayeuxClient client = (BayeuxClient) session;
				// abort() is called on each transport the client knows about before
				// session.disconnect() runs.
				for (String transportName : client.getKnownTransportNames()) {
					ClientTransport clientTransport = client.getTransport(transportName);
					clientTransport.abort();
				}
			}

			if (session != null) {
				session.disconnect();
			}
			subscriberImpl.disconnect();
		} catch (Exception ex) {
			logger.warn("Failed to close subscriber using reflection APIs: " + ex.getMessage());
			// Fall back to the standard disconnect
			bayeuxSubscriber.disconnect();
		}
	}

	/**
	 * Convert to JSON String.
	 *
	 * @param o Object to convert from.
	 */
	private String convertToJson(Object o) {
		return JSON.defaultJSON().forValue(o);
	}

	@SuppressWarnings("unchecked")
	private Object convertToDataType(Object obj) {
		if (obj == null)
			return null;
		if (obj instanceof Map) {
			Map<String, Object> o = (Map<String, Object>) obj;
			Map<String, Object> retVal = new HashMap<>();
			for (Entry<String, Object> e : o.entrySet()) {
				Object v = convertToDataType(e.getValue());
				if (v == null)
					continue;
				retVal.put(e.getKey(), v);
			}
			return retVal;
		}
		if (obj instanceof List) {
			List<Object> o = (List<Object>) obj;
			List<Object> retVal = new ArrayList<>();
			for (Object e : o) {
				Object v = convertToDataType(e);
				if (v == null)
					continue;
				retVal.add(v);
			}
			return retVal;
		}
		if (obj instanceof Boolean || obj instanceof BigDecimal || obj instanceof Long || obj instanceof String
				|| obj instanceof Double) {
			if (obj instanceof BigDecimal)
				return ((BigDecimal) obj).doubleValue();
			return obj;
		}

		// Any other object, such as an SDK representation, is serialised to JSON, parsed back into
		// generic values and converted again.
		return convertToDataType(JSONParser.defaultJSONParser().parse(convertToJson(obj)));
	}

	/**
	 * Collects the id of each referenced managed object. A null collection gives an empty list, so
	 * callers never receive null.
	 */
	private List<String> getReferences(ManagedObjectReferenceCollectionRepresentation morcr) {
		if (morcr == null)
			return new ArrayList<>();
		return morcr.getReferences()
						.stream()
						.map(x -> x.getManagedObject().getId().getValue())
						.collect(Collectors.toList());
	}

	/**
	 * Builds a ManagedObject message from an inventory representation. A null name, type or owner
	 * becomes a non-null string. Times are converted to epoch seconds, and every custom attribute
	 * is converted to plain data. Returns null for a null input, which sendMessageToHost then
	 * drops.
	 */
	private Message reportDevice(ManagedObjectRepresentation mor, String channel) {
		if (mor == null)
			return null;

		Map<String, Object> payload = new HashMap<>();
		payload.put("id", mor.getId().getValue());
		payload.put("name", StringUtil.makeNonNullString(mor.getName()));
		payload.put("type", StringUtil.makeNonNullString(mor.getType()));
		payload.put("owner", StringUtil.makeNonNullString(mor.getOwner()));
		if (mor.getLastUpdatedDateTime() != null)
			payload.put("lastUpdated", convertTime(mor.getLastUpdatedDateTime()));
		if (mor.getCreationDateTime() != null)
			payload.put("creationTime", convertTime(mor.getCreationDateTime()));

		// These four reference lists are always present, even when empty.
		payload.put("childDeviceIds", getReferences(mor.getChildDevices()));
		payload.put("childAssetIds", getReferences(mor.getChildAssets()));
		payload.put("deviceParentIds", getReferences(mor.getDeviceParents()));
		payload.put("assetParentIds", getReferences(mor.getAssetParents()));

		List<String> childAdditions = getReferences(mor.getChildAdditions());
		// The addition lists are added only when non-empty, unlike the four reference lists above.
		if(childAdditions != null && childAdditions.size() > 0) {
			payload.put("childAdditionIds",childAdditions );
		}

		List<String> additionParents = getReferences(mor.getAdditionParents());
		if(additionParents != null && additionParents.size() > 0) {
			payload.put("additionParentIds", additionParents);
		}

		for (Entry<String, Object> e : mor.getAttrs().entrySet()) {
			Boolean ignore = false;

			Object value = convertToDataType(e.getValue());
			if (value == null)
				continue;
			// Supported operations and measurements are renamed by replacing "c8y_S" with "s" only
			// when the value is a list of strings, with null entries allowed. Otherwise they keep
			// their original key. Example: ["c8y_Restart"] is stored under "supportedOperations",
			// while [1] stays under "c8y_SupportedOperations".
			if (e.getKey().equals("c8y_SupportedOperations") || e.getKey().equals("c8y_SupportedMeasurements")) {
				check: if (value instanceof List) {
					for (Object ekey : (List<Object>) value) {
						if (ekey != null && !(ekey instanceof String)) {
							ignore = true;
							break check;
						}
					}
				} else
					ignore = true;
				if (ignore) {
					payload.put(e.getKey(), value);
					continue;
				}

				payload.put(e.getKey().replace("c8y_S", "s"), value);
			}

			else if (e.getKey().equals("c8y_Position") && value instanceof Map) {

				List<Object> eraseKeys = new ArrayList<>();
				for (@SuppressWarnings("rawtypes")
				Iterator iter = ((Map) value).entrySet().iterator(); iter.hasNext();) {
					@SuppressWarnings("unchecked")
					final Entry<Object, Object> entry = (Entry<Object, Object>) iter.next();

					if (entry.getValue() instanceof Number)
						continue;
					else if (entry.getValue() instanceof String) {

						String val = (String) entry.getValue();
						// After lower-casing and trimming spaces and tabs, "NaN" and " Infinity"
						// count as numeric.
						if (val.toLowerCase().replaceAll("^[ \\t]+|[ \\t]+$", "").equals("nan")
								|| val.toLowerCase().replaceAll("^[ \\t]+|[ \\t]+$", "").equals("infinity"))
							continue;
						// Double.parseDouble accepts hexadecimal forms such as "0x1p3", so any
						// string containing x or X is treated as non-numeric before parsing is
						// tried.
						if (val.contains("x") || val.contains("X"))
							;
						else {
							try {
								Double.parseDouble(val);
								continue;
							} catch (NumberFormatException e1) {
							}
						}
					}
					payload.put("c8y_Position." + entry.getKey(), entry.getValue());
					// Keys are removed after the loop because removing from the HashMap during
					// entrySet iteration, other than through the iterator, would throw
					// ConcurrentModificationException.
					eraseKeys.add(entry.getKey());
				}
				cleanMap(eraseKeys, (Map) value);
				// The cleaned position map is stored under "position"; no "c8y_Position" key is
				// added to the payload.
				payload.put("position", value);
			} else
				payload.put(e.getKey(), value);

		}

		final Message msg = new Message(payload);
		setTenantId(payload);
		msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type",
				"com.raldemex.cumulocity.ManagedObject");

		return msg;
	}

	/**
	 * Asks the inventory for managed objects carrying the c8y_IsDevice fragment, including their
	 * parents, in pages of 1000 with total pages. Each one is sent as a ManagedObject message on
	 * "cumulocity.devices". After a stop, the remaining elements are skipped one by one.
	 */
	private void doRequestAssets() {
		String error = "";
		try {
			final InventoryFilter filter = new InventoryFilter().byFragmentType("c8y_IsDevice");

			final PagedManagedObjectCollectionRepresentation collections = (PagedManagedObjectCollectionRepresentation) inventoryApi
					.getManagedObjectsByFilter(filter).get(1000, InventoryParam.withParents(),
							new QueryParam(PagingParam.WITH_TOTAL_PAGES, "true"));
			collections.allPages().forEach(mor -> {
				if (chainStopped) {
					return;
				}
				Message deviceMessage = reportDevice(mor, "cumulocity.devices");
				sendMessageToHost(deviceMessage);
			});

		} catch (Exception e) {
			String msg = "doRequestAssets: caught exception";
			logger.debug(msg, e);
			sendErrorMessage(msg + " " + e.getMessage(), "cumulocity.devices");
			error = e.getMessage();
		}
		// The completion message always carries requestId -1. Its "msg" holds the empty string on
		// success, or the exception message on failure.
		Map<String, Object> payload = new HashMap<>();
		payload.put("msg", error);
		payload.put("requestId", -1);
		final Message m = new Message(payload).putMetadataValue("sag.type", "com.raldemex.cumulocity.RequestAllDevicesComplete")
				.putMetadataValue("sag.channel", "cumulocity.devices");
		sendMessageToHost(m);
	}

	/**
	 * Converts milliseconds to fractional epoch seconds; for example, 1500 ms gives 1.5. A null
	 * time gives 0.
	 */
	private double convertTime(DateTime dt) {
		if (dt == null)
			return 0;
		return dt.getMillis() / 1000.0;
	}

	/**
	 * Installs the uncaught-exception handlers first. Then, under the subscriptions lock, it
	 * subscribes to the "*" wildcard. Measurements, alarms and events are subscribed when
	 * subscribeToAllMeasurements holds (default true). Managed objects are subscribed when
	 * subscribeToDevices holds (default true). Operations are subscribed only when
	 * subscribeToOperations is set (default false). Errors are logged unless the chain is already
	 * stopping.
	 */
	public void hostReady() {
		catchUncheckedException();
		try {
			final MapExtractor cfg = new MapExtractor(config, "Cumulocity Transport");

			synchronized (subscriptions) {

				if (cfg.get("subscribeToAllMeasurements", true)) {
					doSubscriptions("measurements", "*", null);
					doSubscriptions("alarms", "*", null);
					doSubscriptions("events", "*", null);
				}

				if (cfg.get("subscribeToDevices", true)) {
					doSubscriptions("managedObjects", "*", null);
				}

				if (cfg.get("subscribeToOperations", false)) {
					doSubscriptions("operations", "*", null);
				}

			}
			// Device paging runs after the lock is released, so subscribe handlers are not blocked
			// while pages are fetched.
			if (cfg.get("requestAllDevices", true))
				doRequestAssets();
		} catch (Exception e) {
			if (!chainStopped) {
				logger.error("Error on host ready: ", e);
			}
		}
	}

	/**
	 * A delete notification carries only the id as a string. It is sent as a map holding "id" and
	 * "tenantId", with the given type.
	 */
	private void handleDeleteNotification(String data, String channelName, String eventType) {
		Map<Object, Object> deletedMap = new HashMap<Object, Object>();
		deletedMap.put("id", data);
		setTenantId(deletedMap);
		Message msg = new Message(deletedMap);
		msg.putMetadataValue("sag.channel", channelName).putMetadataValue("sag.type", eventType);
		sendMessageToHost(msg);
	}

	@SuppressWarnings("rawtypes")
	private void processSubscriptions(String streamName, String subscription, Map payload, boolean resubscribe) {
		final String key = getSubscriptionKey(streamName, subscription, payload);
		if (!resubscribe && subscriptions.containsKey(key)) {
			subscriptions.get(key).count++;
			return;
		}
		final String channel = getDefaultChannel(streamName);
		List<Subscription<String>> subs = new ArrayList<>();
		if (streamName.equals("measurements")) {
			subs.add(bayeuxSubscriber.subscribe("/measurements/" + subscription, subscriptionListenerLogger,
					new SubscriptionListener<String, NotificationHandler>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onNotification(Subscription<String> subscription, NotificationHandler notification) {
							// String data means the measurement was deleted. Any type other than a
							// map or a string is ignored.
							Object data = convertToDataType(notification.getData());
							if (data == null || (!(data instanceof Map) && !(data instanceof String)))
								return;
							if (data instanceof String) {
								handleDeleteNotification((String) data, channel, "com.raldemex.cumulocity.MeasurementDeleted");
								return;
							}

							Map<String, Object>  measurementRepresentation = (Map<String, Object>) data;
							// "time" becomes epoch seconds, and a "source" map collapses to its
							// id.
							handleTimestampFields(measurementRepresentation);
							handleSourceField(measurementRepresentation);
							final Map<Object, Object> measurements = new HashMap<Object, Object>();
							final List<Message> measurementFragments = new ArrayList<>();
							final HashMap<Object,Object> fragmentCommonFields= new HashMap<>();

							// "id", "source", "type" and "time" are copied once here, so that
							// every fragment message can start from them.
							if (measurementFormat == MeasurementFormat.FRAGMENT_ONLY
								|| measurementFormat == MeasurementFormat.BOTH) {
								// extract common fields
								for (String measurementField : Arrays.asList("id", "source", "type", "time")) {
									if (measurementRepresentation.containsKey(measurementField)) fragmentCommonFields
										.put(measurementField, measurementRepresentation.get(measurementField));
								}
							}

							// loop over all measurement fragments available in the notification
							measurementRepresentation.forEach((key, value) -> {
									// remove fragments from the measurementRepresentation
									// when extracting measurements processing should happen per measurement
									if (null == value || !(value instanceof Map))  return;
									@SuppressWarnings("unchecked")
									Map<Object, Object> fragments = (Map<Object, Object>) value;
									boolean found = false;
									// loop over all known measurements of the fragment
									for(Entry<Object, Object> entry : fragments.entrySet()) {
										if (null == entry.getValue() || !(entry.getValue() instanceof Map) ||
												!((Map<?, ?>)(entry.getValue())).containsKey("value")) {
											continue;
										}
										// Each fragment is added to measurements at most once,
										// however many series it holds; FRAGMENT_ONLY skips this
										// step.
										if (!found && measurementFormat != MeasurementFormat.FRAGMENT_ONLY ){
											found = true;
											measurements.put(key, value);
										}
										// In MEASUREMENT_ONLY mode the first matching series is
										// enough, and no fragment messages are built.
										if( measurementFormat == MeasurementFormat.MEASUREMENT_ONLY) {
											break;
										}
										// fragmented message
										Map<Object, Object> fragment = (Map<Object, Object>) fragmentCommonFields.clone();
										fragment.put("valueFragment", key);
										fragment.put("valueSeries", entry.getKey());

										// Series keys other than value and unit go into "params".
										// tenantId is also placed in params, not at the fragment's
										// top level.
										Map<Object, Object> paramsMap = new HashMap<>();
										for (Entry<Object, Object> valueEntry : ((Map<Object, Object>)entry.getValue()).entrySet()) {
											if (!(valueEntry.getKey() instanceof String)) continue;
											String k = (String)valueEntry.getKey();
											if (k.equals("value") || k.equals("unit"))
											{
												fragment.put(k, valueEntry.getValue());
											}
											else
											{
												paramsMap.put(k,valueEntry.getValue());
											}
										}
										setTenantId(paramsMap);
										fragment.put("params", paramsMap);
										Message msg = new Message(fragment);
										msg.putMetadataValue("sag.channel", "cumulocity.measurement.fragments")
											.putMetadataValue("sag.type", "com.raldemex.cumulocity.MeasurementFragment");
										// These messages do not pass through sendMessageToHost, so
										// the channel prefix has to be applied here.
										setPrefixedChannel(msg);
										measurementFragments.add(msg);
									}
								}
							);

							// loop again to build measurement message per measurement (according to filter)
							if (measurementFormat == MeasurementFormat.MEASUREMENT_ONLY
								|| measurementFormat == MeasurementFormat.BOTH)
							{
								// Fragments are moved under "measurements", so each appears only
								// there and not also at the top level.
								measurements.keySet().forEach((key) -> {
										if (measurementRepresentation.containsKey(key)) measurementRepresentation.remove(key);
								});
								measurementRepresentation.put("measurements", measurements);
								setTenantId(measurementRepresentation);
								Message msg = new Message(measurementRepresentation);
								msg.putMetadataValue("sag.channel", channel)
									.putMetadataValue("sag.type", "com.raldemex.cumulocity.Measurement");
								sendMessageToHost(msg);
							}
							// The fragment messages are sent as one batch after the measurement
							// message. The batch is empty in MEASUREMENT_ONLY mode.
							hostSide.sendBatchTowardsHost(measurementFragments);
						}

						@Override
						public void onError(Subscription<String> subscription, Throwable ex) {
							sendErrorMessage(ex.getMessage(), channel);
						}
					}, true));
		} else if (streamName.equals("events")) {
			subs.add(bayeuxSubscriber.subscribe("/events/" + subscription, subscriptionListenerLogger,
					new SubscriptionListener<String, NotificationHandler>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onNotification(Subscription<String> subscription, NotificationHandler notification) {
							Object data = convertToDataType(notification.getData());
							if (data == null || (!(data instanceof Map) && !(data instanceof String)))
								return;
							if (data instanceof String) {
								handleDeleteNotification((String) data, channel, "com.raldemex.cumulocity.EventDeleted");
								return;
							}

							Map<Object, Object> eventRepresentation = (Map<Object, Object>) data;
							handleTimestampFields(eventRepresentation);
							handleSourceField(eventRepresentation);
							// The realtime action, such as CREATE or UPDATE, is recorded in the
							// payload by addPayloadAttributes.
							addPayloadAttributes(eventRepresentation, notification.getRealtimeAction());
							setTenantId(eventRepresentation);
							Message msg = new Message(eventRepresentation);
							msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type",
									"com.raldemex.cumulocity.Event");
							sendMessageToHost(msg);
						}

						@Override
						public void onError(Subscription<String> subscription, Throwable ex) {
							sendErrorMessage(ex.getMessage(), channel);
						}
					}, true));
		} else if (streamName.equals("alarms")) {
			subs.add(bayeuxSubscriber.subscribe("/alarms/" + subscription, subscriptionListenerLogger,
					new SubscriptionListener<String, NotificationHandler>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onNotification(Subscription<String> subscription, NotificationHandler notification) {
							Object data = convertToDataType(notification.getData());
							// Only map data is handled, so a string payload produces no alarm
							// message.
							if (data == null || !(data instanceof Map))
								return;

							Map<Object, Object> alarmRepresentation = (Map<Object, Object>) data;
							handleTimestampFields(alarmRepresentation);
							handleSourceField(alarmRepresentation);
							addPayloadAttributes(alarmRepresentation, notification.getRealtimeAction());
							setTenantId(alarmRepresentation);
							Message msg = new Message(alarmRepresentation);
							msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type",
									"com.raldemex.cumulocity.Alarm");
							sendMessageToHost(msg);
						}

						@Override
						public void onError(Subscription<String> subscription, Throwable ex) {
							sendErrorMessage(ex.getMessage(), channel);
						}
					}, true));
		} else if (streamName.equals("operations")) {
			subs.add(bayeuxSubscriber.subscribe("/operations/" + subscription, subscriptionListenerLogger,
					new SubscriptionListener<String, NotificationHandler>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onNotification(Subscription<String> subscription, NotificationHandler notification) {
							Object data = convertToDataType(notification.getData());
							if (data == null || !(data instanceof Map))
								return;

							Map<Object, Object> objectRepresentation = (Map<Object, Object>) data;
							handleTimestampFields(objectRepresentation);
							// For operations, "deviceId" is renamed to "source", so it matches the
							// other streams.
							if (objectRepresentation.containsKey("deviceId")) {
								objectRepresentation.put("source", objectRepresentation.get("deviceId"));
								objectRepresentation.remove("deviceId");
							}
							addPayloadAttributes(objectRepresentation, notification.getRealtimeAction());
							setTenantId(objectRepresentation);
							Message msg = new Message(objectRepresentation);
							msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type",
									"com.raldemex.cumulocity.Operation");
							sendMessageToHost(msg);
						}

						@Override
						public void onError(Subscription<String> subscription, Throwable ex) {
							sendErrorMessage(ex.getMessage(), channel);
						}
					}, true));
		} else if (streamName.equals("managedObjects")) {
			subs.add(bayeuxSubscriber.subscribe("/managedobjects/" + subscription, subscriptionListenerLogger,
					new SubscriptionListener<String, NotificationHandler>() {
						@SuppressWarnings("unchecked")
						@Override
						public void onNotification(Subscription<String> subscription, NotificationHandler notification) {
							Object data = convertToDataType(notification.getData());
							if (data == null || (!(data instanceof Map) && !(data instanceof String)))
								return;

							if (data instanceof String) {
								handleDeleteNotification((String) data, channel, "com.raldemex.cumulocity.ManagedObjectDeleted");
								return;
							}

							Map<Object, Object> managedObjectRepresentation = (Map<Object, Object>) data;
							handleTimestampFields(managedObjectRepresentation);

							// These are the same renames that reportDevice applies to inventory
							// data, applied here to the notification's raw keys.
							Map<String, String> nameMappings = new HashMap<String, String>() {
								private static final long serialVersionUID = 1L;
								{
									put("c8y_SupportedOperations", "supportedOperations");
									put("c8y_SupportedMeasurements", "supportedMeasurements");
									put("c8y_Position", "position");

									put("childDevices", "childDeviceIds");
									put("childAssets", "childAssetIds");
									put("childAdditions", "childAdditionIds");
									put("deviceParents", "deviceParentIds");
									put("assetParents", "assetParentIds");
									put("additionParents", "additionParentIds");
								}
							};

							List<Object> eraseKeys = new ArrayList<>();
							nameMappings.forEach((key, value) -> {
								// The list is shared across the keys and is cleared for each one,
								// so only the position entries of the current key are erased.
								eraseKeys.clear();
								Boolean ignore = false;
								if (managedObjectRepresentation.containsKey(key)) {
									Object v = managedObjectRepresentation.get(key);
									check: {
										if (key.equals("c8y_SupportedOperations") || key.equals("c8y_SupportedMeasurements")) {
											if (v instanceof List) {
												for (Object ekey : (List<?>) v) {
													if (ekey != null && !(ekey instanceof String)) {
														ignore = true;
														break check;
													}
												}
											} else
												ignore = true;
										}

										else if (key.equals("c8y_Position") && v instanceof Map) {
											for (@SuppressWarnings("rawtypes")
											Iterator iter = ((Map) v).entrySet().iterator(); iter.hasNext();) {
												@SuppressWarnings("unchecked")
												final Entry<Object, Object> entry = (Entry<Object, Object>) iter.next();

												if (entry.getValue() instanceof Number)
													continue;
												else if (entry.getValue() instanceof String) {

													String val = (String) entry.getValue();
													if (val.toLowerCase().replaceAll("^[ \\t]+|[ \\t]+$", "").equals("nan")
															|| val.toLowerCase().replaceAll("^[ \\t]+|[ \\t]+$", "").equals("infinity"))
														continue;
													if (val.contains("x") || val.contains("X"))
														;
													else {
														try {
															Double.parseDouble(val);
															continue;
														} catch (NumberFormatException e) {
														}
													}
												}
												managedObjectRepresentation.put("c8y_Position." + entry.getKey(),
														entry.getValue());
												eraseKeys.add(entry.getKey());
											}
											cleanMap(eraseKeys, (Map) v);
										}
									}
									// The raw key is always removed. The value is then stored
									// under the new name, or back under the raw key when the
									// supported-list check failed.
									managedObjectRepresentation.remove(key);
									if (ignore) {
										managedObjectRepresentation.put(key, v);
									} else {
										managedObjectRepresentation.put(value, v);
									}

								}
							});

							// Each renamed reference field is rewritten from {"references":
							// [{"managedObject": {"id": "7"}}]} to ["7"]. A missing or malformed
							// structure gives an empty list.
							for (String referenceField : Arrays.asList("childDeviceIds",
									"childAssetIds", "childAdditionIds", "deviceParentIds",
									"assetParentIds", "additionParentIds")) {
								if (managedObjectRepresentation.containsKey(referenceField)) {
									List<Object> newVal = new ArrayList<>();
									Object referenceRepresentation = managedObjectRepresentation
											.get(referenceField);
									if (referenceRepresentation != null
											&& referenceRepresentation instanceof Map
											&& ((Map<?, ?>) referenceRepresentation)
													.containsKey("references")) {
										Object references = ((Map<?, ?>) referenceRepresentation)
												.get("references");
										if (references != null && references instanceof List) {
											for (Object ref : (List<?>) references) {
												if (ref != null && ref instanceof Map && ((Map<?,?>)ref).containsKey("managedObject")) {
													Object moRef = ((Map<?,?>)ref).get("managedObject");
													if (moRef != null && moRef instanceof Map) {
														Object moId = ((Map<?,?>)moRef).get("id");
														newVal.add(moId);
													}
												}
											}
										}
									}
									managedObjectRepresentation.put(referenceField, newVal);
								}
							}

							addPayloadAttributes(managedObjectRepresentation, notification.getRealtimeAction());
							setTenantId(managedObjectRepresentation);
							Message msg = new Message(managedObjectRepresentation);
							msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type",
									"com.raldemex.cumulocity.ManagedObject");

							sendMessageToHost(msg);
						}

						@Override
						public void onError(Subscription<String> subscription, Throwable ex) {
							sendErrorMessage(ex.getMessage(), channel);
						}
					}, true));
		} else {
			sendErrorMessage("Invalid stream name provided ", channel);
			return;
		}

		if (!resubscribe)
			subscriptions.put(key, new RefCountedSubscription(subs));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addPayloadAttributes(Map notification, String updateType) {

		if (updateType.equals("CREATE")) {
			updateType = "CREATED";
		}

		if (updateType.equals("UPDATE")) {
			updateType = "UPDATED";
		}

		notification.put(".raldemex_notificationType", updateType);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void cleanMap(List eraseKeys, Map v) {
		for (Object o : eraseKeys) {
			if (v != null && v.containsKey(o))
				v.remove(o);
		}
	}

	@SuppressWarnings("rawtypes")
	private void handleTimestampFields(Map data) {
		for (String timeField : Arrays.asList("time", "lastUpdated", "creationTime", "firstOccurrenceTime")) {
			if (data.containsKey(timeField)) {
				Object t = data.get(timeField);
				if (t != null && t instanceof String) {
					data.put(timeField, convertTime(DateTimeConverter.string2Date((String)t)));
				}
			}
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void handleSourceField(Map data) {
		if (data.containsKey("source") 
		    && data.get("source") != null
			&& data.get("source") instanceof Map
			&& ((Map)data.get("source")).containsKey("id")) {
			Object id = ((Map)data.get("source")).get("id");
			data.put("source", id);
		}
	}

	/**
	 * The channel is optional. The message goes through sendMessageToHost, so it is dropped after
	 * a stop and gets the channel prefix.
	 */
	private void sendErrorMessage(String msg, String channel) {
		Map<String, Object> payload = new HashMap<>();
		payload.put("message", msg);
		Message m = new Message(payload).putMetadataValue("sag.type", "com.raldemex.cumulocity.Error");
		if (channel != null)
			m.putMetadataValue("sag.channel", channel);
		sendMessageToHost(m);
	}
	
	/**
	 * Logs the outcome of each subscribe request. It keeps its own chainStopped flag, which
	 * shutdown() sets so that subscribe errors raised during teardown are not logged.
	 */
	private class SubscribeResponseListener implements SubscribeOperationListener {

		Logger logger;
		boolean chainStopped;

		SubscribeResponseListener(Logger logger) {
			this.logger = logger;
			this.chainStopped = false;
		}

		public void onSubscribingSuccess(String channelId) {
			logger.debug("Successfully subscribed: {}", channelId);
		}

		public void onSubscribingError(String channelId, String message, Throwable throwable) {
			if (chainStopped)
				return;
			logger.error("Error when subscribing channel: {}, error: {}", channelId, message, throwable);
		}

		public void setChainStopped(boolean stopped) {
			this.chainStopped = stopped;
		}
	}

	private static final class Identity implements SubscriptionNameResolver<String> {

		@Override
		public String apply(String id) {
			return id;
		}

	}

	private interface Handler {
		@SuppressWarnings("rawtypes")
		void processMessage(Message message, Map payload);

		void processBatchMessage(List<Message> msgs);
	}

	/**
	 * Batch delivery checks chainStopped before each message, so a stop in the middle of a batch
	 * skips the rest.
	 */
	private abstract class GenericHandler implements Handler {
		public void processBatchMessage(List<Message> msgs) {
			msgs.forEach(m -> {
				if (chainStopped) {
					return;
				}
				processMessage(m, (Map) m.getPayload());
			});
		}
	}

	/**
	 * Maps a "sag.type" to its handler. It is filled once by initHandlers in the constructor.
	 */
	private Map<String, Handler> msgTypeHandlers = new HashMap<>();

	private void initHandlers() {
		msgTypeHandlers.put("com.raldemex.cumulocity.Subscribe", new GenericHandler() {
			@SuppressWarnings("rawtypes")
			@Override
			public void processMessage(Message msg, Map payload) {
				processSubscriptions(payload);
			}
		});

		msgTypeHandlers.put("com.raldemex.cumulocity.Unsubscribe", new GenericHandler() {
			@SuppressWarnings("rawtypes")
			@Override
			public void processMessage(Message msg, Map payload) {
				processUnsubscriptions(payload);
			}
		});
		// Subscribes one asset to three streams. The matching unsubscribe has to use the same
		// assetId to reach all three keys.
		msgTypeHandlers.put("com.raldemex.cumulocity.SubscribeMeasurements", new GenericHandler() {
			@SuppressWarnings("rawtypes")
			@Override
			public void processMessage(Message msg, Map payload) {
				MapExtractor config = new MapExtractor(payload, "SubscribeMeasurements");
				String param = config.getStringAllowEmpty("assetId", null);
				synchronized (subscriptions) {
					doSubscriptions("measurements", param, payload);
					doSubscriptions("alarms", param, payload);
					doSubscriptions("events", param, payload);
				}
			}

		});
		msgTypeHandlers.put("com.raldemex.cumulocity.UnsubscribeMeasurements", new GenericHandler() {
			@SuppressWarnings("rawtypes")
			@Override
			public void processMessage(Message msg, Map payload) {

				MapExtractor config = new MapExtractor(payload, "UnsubscribeMeasurements");
				String param = config.getStringAllowEmpty("assetId", null);
				synchronized (subscriptions) {
					doUnsubscriptions("measurements", param, payload);
					doUnsubscriptions("alarms", param, payload);
					doUnsubscriptions("events", param, payload);
				}
			}
		});

	}

	private void sendMessageToHost(Message msg) {

		// A null message, such as reportDevice's result for a missing object, and anything sent
		// after a stop are both dropped.
		if (msg == null || chainStopped) return;
		setPrefixedChannel(msg);
		hostSide.sendBatchTowardsHost(Collections.singletonList(msg));
	}

	/**
	 * Every stream except managedObjects shares the measurements channel.
	 */
	private String getDefaultChannel(String streamName) {
		if (streamName.equals("managedObjects"))
			return "cumulocity.devices";
		return "cumulocity.measurements";
	}

	@SuppressWarnings("rawtypes")
	private static String getSubscriptionKey(String streamName, String assetId, Map payload) {
		return streamName + "_" + assetId;
	}

	@SuppressWarnings("rawtypes")
	private void processSubscriptions(Map payload) {

		MapExtractor config = new MapExtractor(payload, "Subscribe");
		// streamName is required. subscription defaults to "*". Both values are trimmed, so "
		// alarms " and "alarms" map to the same key.
		String streamName = config.getStringDisallowEmpty("streamName");
		String assetId = config.getStringDisallowEmpty("subscription", "*");
		synchronized (subscriptions) {
			doSubscriptions(streamName.trim(), assetId.trim(), payload);
		}
	}

	@SuppressWarnings("rawtypes")
	private void processUnsubscriptions(Map payload) {

		MapExtractor config = new MapExtractor(payload, "Unsubscribe");
		String streamName = config.getStringDisallowEmpty("streamName");
		String assetId = config.getStringDisallowEmpty("subscription", "*");
		synchronized (subscriptions) {
			doUnsubscriptions(streamName.trim(), assetId.trim(), payload);
		}
	}

	@SuppressWarnings("rawtypes")
	private void doSubscriptions(String streamName, String assetId, Map payload) {
		processSubscriptions(streamName, assetId, payload, false);
	}

	@SuppressWarnings("rawtypes")
	private void doUnsubscriptions(String streamName, String param, Map payload) {
		String key = getSubscriptionKey(streamName, param, payload);
		if (subscriptions.containsKey(key)) {
			if (subscriptions.get(key).unsubscribeOneCount()) {
				subscriptions.remove(key);
			}
		} else {
			logger.warn("Too many unsubscribe requests for stream " + streamName + " param: " + param);
		}
	}

	public void deliverMessageTowardsTransport(Message message) {
		// The type is read before the stop check, and messages that arrive after shutdown are
		// ignored.
		String msgType = message.getMetadataMap().get("sag.type").toString();
		if (chainStopped) {
			return;
		}
		if (msgTypeHandlers.containsKey(msgType)) {
			msgTypeHandlers.get(msgType).processMessage(message, (Map) message.getPayload());
		} else {
			logger.warn("Got unrecognised event type " + msgType);
		}
	}

	/**
	 * Runs one teardown step. It returns the new exception if the step fails, otherwise the
	 * earlier one, so every step still runs and the latest failure is kept.
	 */
	private Exception wrapException(Exception old, Runnable f) {
		try {
			f.run();
			return old;
		} catch (Exception e) {
			logger.debug("wrapException: caught", e);
			return e;
		}

	}

	/**
	 * Tears down in this order: mark the chain stopped, silence the listener, shut down every
	 * subscription, clear the map, close the subscriber, close the platform. The null checks
	 * matter because start() calls this after a partial failure. The last exception caught is
	 * rethrown.
	 */
	public void shutdown() throws Exception {
		Exception ex = null;
		chainStopped = true;

		if (subscriptionListenerLogger != null) {
			((SubscribeResponseListener) subscriptionListenerLogger).setChainStopped(true);
		}
		for (RefCountedSubscription s : subscriptions.values()) {
			ex = wrapException(ex, s::shutdown);
		}

		ex = wrapException(ex, subscriptions::clear);
		if (bayeuxSubscriber != null) {
			ex = wrapException(ex, this::closeBayeuxSubscriberUsingReflection);
		}
		if (platform != null) {
			ex = wrapException(ex, () -> platform.close());
		}

		if (ex != null) {
			logger.debug("Caught exception during shutdown", ex);
			throw ex;
		}
		logger.debug("Closed Cumulocity IoT Connection");
	}

	/**
	 * Every thread in this chain must have its UncaughtExceptionHandler set so
	 * logging of the exception can be suppressed.
	 */
	private void catchUncheckedException() {
		try {
			ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();

			if (currentGroup != null) {
				int noThreads = currentGroup.activeCount();
				Thread[] listThreads = new Thread[noThreads];
				noThreads = currentGroup.enumerate(listThreads);
				for (int i = 0; i < noThreads; i++) {
					listThreads[i].setUncaughtExceptionHandler((t, e) -> logger.debug(
							"Exception thrown by " + t.getName() + " " + Arrays.toString(e.getStackTrace())));
				}
			}
		} catch (Exception e) {
			logger.debug(
					"Ignoring exception thrown while setting up unchecked exception handler for threads: " + e.toString());
		}
	}

	/**
	 * With C8Y_BASEURL set, it forces the initial host and reads the URL and application key from
	 * the environment. Credentials come from config in multi-tenant mode and from the environment
	 * otherwise. Without C8Y_BASEURL, username, password, appKey and url are required in config,
	 * and the tenant is optional. Proxy settings, the tenant/user split and the measurement format
	 * are then handled in both modes.
	 */
	private void validateParams(Map<String, Object> config) {
		MapExtractor cfg = new MapExtractor(config, "Cumulocity Transport");
		forceInitialHost = cfg.get("forceInitialHost", false);
		notificationsChannelPrefix = cfg.get("notificationsChannelPrefix", "");
		final Map<String, String> env = System.getenv();

		final String baseUrl = env.get("C8Y_BASEURL");
		if (!StringUtil.isEmptyString(baseUrl)) {
			forceInitialHost = true;
			url = baseUrl;
			appKey = env.get("APPLICATION_KEY");

			if (isMultiTenantMicroservice) {
				// For multi-tenant microservices, we need to override the tenant, username and
				// password instead of using the environment variables
				tenant = cfg.getStringDisallowEmpty("tenant");
				username = cfg.getStringDisallowEmpty("username");
				password = cfg.getStringDisallowEmpty("password");
			} else {
				username = env.get("C8Y_USER");
				tenant = env.get("C8Y_TENANT");
				password = env.get("C8Y_PASSWORD");
			}
		} else {
			username = cfg.getStringDisallowEmpty("username");
			password = cfg.getStringDisallowEmpty("password");
			appKey = cfg.getStringDisallowEmpty("appKey");
			tenant = null;
			try {
				tenant = cfg.getStringDisallowEmpty("tenant");
			} catch (Exception e) {
				/**
				 * The tenant field may be missing altogether or be "". The '/' format for the
				 * username also sets the tenant variable.
				 */
			} finally {
				// A missing or empty tenant becomes null, which makes start() look up the current
				// tenant.
				if (StringUtil.isEmptyString(tenant)) {
					tenant = null;
				}
			}

			url = cfg.getStringDisallowEmpty("url");
		}
		MapExtractor proxyCfg = cfg.getMap("proxy", true);
		proxyHost = getOptionalStringConfig(proxyCfg, "host", null);
		proxyPort = getOptionalStringConfig(proxyCfg, "port", null);
		proxyUsername = getOptionalStringConfig(proxyCfg, "username", null);
		proxyPassword = getOptionalStringConfig(proxyCfg, "password", null);
		// The split uses a limit of 2, so "t1/ops/admin" gives tenant "t1" and username
		// "ops/admin". This overrides a tenant taken from config or the environment.
		if (username != null && username.contains("/")) {
			String[] parts = username.split("/", 2);
			this.tenant = parts[0];
			this.username = parts[1];
		}

		/**
		 * parse measurementFormat string
		 */
		String format = cfg
			.getStringAllowEmpty("measurementFormat", measurementFormat.name()).replaceAll("\\s+", "");
		logger.debug("measurementFragment default {}", measurementFormat);
		if (MeasurementFormat.MEASUREMENT_ONLY.name().equals(format)) {
			measurementFormat = MeasurementFormat.MEASUREMENT_ONLY;
		} else if (MeasurementFormat.FRAGMENT_ONLY.name().equals(format)) {
			measurementFormat = MeasurementFormat.FRAGMENT_ONLY;
		}
		else if (MeasurementFormat.BOTH.name().equals(format)){
			measurementFormat = MeasurementFormat.BOTH;
		}
		else {
			throw new RuntimeException("Unable to parse measurementFormat  value. " +
									   "Only supported options are MEASUREMENT_ONLY, FRAGEMNT_ONLY and BOTH");
		}
		logger.debug("measurementFragment configured {}", measurementFormat);
	}

	/**
	 * An IllegalArgumentException from the extractor gives the default value instead of failing
	 * construction.
	 */
	private String getOptionalStringConfig(MapExtractor cfg, String key, String defaultValue) {
		try {
			return cfg.getStringDisallowEmpty(key, defaultValue);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}

	/**
	 * Example: the prefix "t1." turns "cumulocity.devices" into "t1.cumulocity.devices".
	 */
	private void setPrefixedChannel(Message msg) {
		if (notificationsChannelPrefix.isEmpty()) {
			return;
		}

		final Map<String, Object> metadataMap = msg.getMetadataMap();
		String channel = metadataMap.get("sag.channel").toString();
		metadataMap.put("sag.channel", notificationsChannelPrefix + channel);
	}

	/**
	 * Once start() has succeeded, this is the resolved tenant, because start() fails when no
	 * tenant can be found.
	 */
	private void setTenantId(Map payload) {
		payload.put("tenantId", tenant);
	}
}
