package com.raldemex.cumulocity;

import c8y.IsDevice;

import com.raldemex.util.StringUtil;
import com.cumulocity.model.DateTimeConverter;
import com.cumulocity.model.authentication.CumulocityBasicCredentials;
import com.cumulocity.rest.representation.CumulocityMediaType;
import com.cumulocity.rest.representation.application.ApplicationCollectionRepresentation;
import com.cumulocity.rest.representation.application.ApplicationRepresentation;
import com.cumulocity.rest.representation.inventory.ManagedObjectReferenceCollectionRepresentation;
import com.cumulocity.rest.representation.inventory.ManagedObjectRepresentation;
import com.cumulocity.sdk.client.Platform;
import com.cumulocity.sdk.client.PlatformImpl;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.svenson.JSON;
import org.svenson.JSONParser;

/**
 * The Raldemex Connectivity Transport for Cumulocity IoT.
 * The transport offers the following functionality:
 * <ul>
 *  <li> Retrieve metadata information for all devices that are accessible by the specified user
 *  <li> Subscription/Unsubscription of available data streams: measurements, events, alarms, operations, managed objects.
 *  
 * </ul>
 */

public class Transport extends AbstractSimpleTransport
{
	/**
	 * Stores the context of a subscription including references to underlying subscriptions
	 */
	class RefCountedSubscription
	{
		long count = 1;
		List<Subscription<String>> subscriptions;
		public RefCountedSubscription(List<Subscription<String>> subs){
			subscriptions = subs;
		}
		public void shutdown()
		{		
			for (Subscription<String> s : subscriptions)
				try {
					s.unsubscribe();
				} catch (Throwable t) {
					/* unsubscribe frequently throws if the subscription has already been unsubscribed (which can happen in error cases) so we swallow the exception */
				}
			subscriptions.clear();
		}
		public boolean unsubscribeOneCount()
		{
			count--;
			if (count==0) {
				shutdown();
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Platform instance  that holds the credentials and connectivity details
	 * needed to access the Cumulocity IoT server
	 */
	private Platform platform = null;
	/**
	 * Credentials required to connect to Cumulocity IoT instance
	 */
	private CumulocityBasicCredentials credentials;
	/**
	 * Tenant name
	 */
	private String tenant;
	/**
	 * Username for the tenant
	 */
	private String username;
	/**
	 * Password for the user
	 */
	private String password;
	/**
	 * Application key
	 */
	private String appKey;
	/**
	 * URL of the server to connect to
	 */
	private String url;
	
	private boolean forceInitialHost = false;
	
	/**
	 * Cumulocity Inventory API instance
	 */
	private InventoryApi inventoryApi;
	/** chain is no longer running. Used to prevent sending messages to a stopped chain */
	private volatile boolean chainStopped;
	/**
	 * Logger for channel subscription/unsubscription on remote server. 
	 */
	private SubscribeOperationListener subscriptionListenerLogger = null;
	/**
	 * Default measurement subscriber instance
	 */
	private Subscriber<String, NotificationHandler> measurementSubscriber = null;
	/**
	 * Default event subscriber instance
	 */
	private Subscriber<String, NotificationHandler> eventSubscriber = null;
	/**
	 * Default alarm subscriber instance
	 */
	private Subscriber<String, NotificationHandler> alarmSubscriber = null;
	/**
	 * Default operation subscriber instance
	 */
	private Subscriber<String, NotificationHandler> operationSubscriber = null;
	/**
	 * Default managed object subscriber instance
	 */
	private Subscriber<String, NotificationHandler> inventorySubscriber = null;
	/**
	 * Configured channel subscriptions
	 */
	private Map<String, RefCountedSubscription> subscriptions = new HashMap<>();
	
	/**
	 * Validates the config parameters, initialises and invokes the necessary member functions
	 * @param logger Raldemex Connectivity logger instance.
	 * @param params TransportConstructorParameters object that provides the configuration associated with the chain instance.
	 * @throws Exception
	 */
	public Transport(Logger logger, PluginConstructorParameters.TransportConstructorParameters params) throws Exception
	{
		super(logger, params);
		validateParams(this.config);
		credentials = new CumulocityBasicCredentials(username, tenant, password, appKey, null);		
		initHandlers();
	}

	/**
	 * Start the Cumulocity IoT transport and connect to Cumulocity IoT Server
	 */
	public void start()
	{
		chainStopped = false;
		boolean started = false;
		try
		{
			PlatformImpl platformImpl = new PlatformImpl(url, credentials);
			platformImpl.setForceInitialHost(forceInitialHost);
			
			//If tenant is not available then query the Cumulocity IoT server to obtain the value and create the platform
			if(tenant == null) {
				RestConnector restConnector = platformImpl.createRestConnector();
				CurrentTenantRepresentation currentTenant = restConnector.get("/tenant/currentTenant", new CumulocityMediaType("currentTenant"), CurrentTenantRepresentation.class);
				String tenantId = currentTenant.getName();
				platformImpl.close();
				credentials = new CumulocityBasicCredentials(username, tenantId, password, appKey, null);
				platformImpl = new PlatformImpl(url, credentials);
				platformImpl.setForceInitialHost(forceInitialHost);
			}
			platformImpl.setAlwaysCloseConnection(true);
			platform = platformImpl;
			
			//Obtain the InventoryAPI to access devices
			inventoryApi = platform.getInventoryApi();
			//Create different Subscribers to access real time data
			measurementSubscriber = SubscriberBuilder.anSubscriber().withParameters(platformImpl).withEndpoint("cep/realtime").withSubscriptionNameResolver(new Identity()).withDataType(NotificationHandler.class).build();
			eventSubscriber = SubscriberBuilder.anSubscriber().withParameters(platformImpl).withEndpoint("cep/realtime").withSubscriptionNameResolver(new Identity()).withDataType(NotificationHandler.class).build();
			alarmSubscriber = SubscriberBuilder.anSubscriber().withParameters(platformImpl).withEndpoint("cep/realtime").withSubscriptionNameResolver(new Identity()).withDataType(NotificationHandler.class).build();
			operationSubscriber = SubscriberBuilder.anSubscriber().withParameters(platformImpl).withEndpoint("cep/realtime").withSubscriptionNameResolver(new Identity()).withDataType(NotificationHandler.class).build();
			inventorySubscriber = SubscriberBuilder.anSubscriber().withParameters(platformImpl).withEndpoint("cep/realtime").withSubscriptionNameResolver(new Identity()).withDataType(NotificationHandler.class).build();
			//Listener to handle subscriptions and notifications for devices
			subscriptionListenerLogger = new SubscribeResponseListener(logger);
			started = true;
		} finally
		{
			try
			{
				if (!started) shutdown();
			} catch (Exception e)
			{
				String msg = "Shutdown threw";
				logger.debug(msg, e);
				//try sending error message too
				sendErrorMessage(msg + " " +e.getMessage(), null);
			}
		}		
		logger.info("Raldemex Connectivity For Cumulocity IoT : Connected to Cumulocity IoT");
	}
	
	private String convertToJson(Object o) {
		return JSON.defaultJSON().forValue(o);
	}
	/**
	 * Converts JSON representaion of an object to some defined datatype
	 * 
	 * Supported Datatypes:
	 * Mapping
	 * 		Object						Datatype supported
	 * 		Map 						IAF dictionary
	 * 		List 						IAF List
	 * 		Boolean 					IAF boolean
	 * 		BigDecimal; Long; Double 	IAF float
	 * 		String 						IAF string
	 * 		All other types 			Convert to JSON string and store the string
	 * 
	 * @param obj Object obtained from JSON conversion.
	 * @return object T provided the type is a supported type for IAF, such as String, Double, Boolean, List, Map, Null otherwise.
	 */
	@SuppressWarnings("unchecked")
	private Object convertToDataType(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof Map) {
			Map<String, Object> o = (Map<String, Object>) obj;
			Map<String, Object> retVal = new HashMap<>();
			for (Map.Entry<String, Object> e : o.entrySet()) {
				Object v = convertToDataType(e.getValue());
				if (v == null) continue;
				retVal.put(e.getKey(), v);
			}
			return retVal;
		} else if (obj instanceof List) {
			List<Object> o = (List<Object>) obj;
			List<Object> retVal = new ArrayList<>();
			for (Object e : o) {
				Object v = convertToDataType(e);
				if (v == null) continue;
				retVal.add(v);
			}
			return retVal;
		} else if (obj instanceof Boolean || obj instanceof BigDecimal || obj instanceof Long || obj instanceof String || obj instanceof Double) {
			if (obj instanceof BigDecimal) {
				return ((BigDecimal) obj).doubleValue();
			}
			return obj;
		} else {
			return convertToDataType(JSONParser.defaultJSONParser().parse(convertToJson(obj)));
		}
	}
	
	/**
	 * Extracts the managed object ids from the {@link ManagedObjectReferenceCollectionRepresentation}
	 * @param morcr Collection reference representation
	 * @return List<String> containing the referenced managed object ids
	 */
	private List<String> getReferences(ManagedObjectReferenceCollectionRepresentation morcr) {
		if (morcr == null) return new ArrayList<>();
		return morcr.getReferences().stream().map(x -> x.getManagedObject().getId().getValue()).collect(Collectors.toList());
	}
	
	/**
	 * Invoked to report a device to the receive path
	 * @param mor Managed object representation of the device on Cumulocity IoT 
	 * @param channel Messaging Channel where the payload will be reported.
	 * @return the device message, or null if mor is null
	 */
	private Message reportDevice(ManagedObjectRepresentation mor, String channel) {
		if (mor == null) return null;

		Map<String, Object> payload = new HashMap<>();
		
		payload.put("id", mor.getId().getValue());
		payload.put("name", StringUtil.makeNonNullString(mor.getName()));
		payload.put("type", StringUtil.makeNonNullString(mor.getType()));
		payload.put("owner", StringUtil.makeNonNullString(mor.getOwner()));
		if (mor.getLastUpdatedDateTime() != null) {
			payload.put("lastUpdated", convertTime(mor.getLastUpdatedDateTime()));
		}
		if (mor.getCreationDateTime() != null) {
			payload.put("creationTime", convertTime(mor.getCreationDateTime()));
		}
		payload.put("childDeviceIds", getReferences(mor.getChildDevices()));
		payload.put("childAssetIds", getReferences(mor.getChildAssets()));
		payload.put("deviceParentIds", getReferences(mor.getDeviceParents()));
		payload.put("assetParentIds", getReferences(mor.getAssetParents()));
		List<String> childAdditions = getReferences(mor.getChildAdditions());
		if(childAdditions != null && childAdditions.size() > 0) {
			payload.put("childAdditionIds", childAdditions);
		}
		List<String> additionParents = getReferences(mor.getAdditionParents());
		if(additionParents != null && additionParents.size() > 0) {
			payload.put("additionParentIds", additionParents);
		}
		for (Map.Entry<String, Object> e : mor.getAttrs().entrySet()) {
			Boolean ignore = false;
			// Convert the nested managed objects
			Object value = convertToDataType(e.getValue());
			if (value == null) continue;
			if (e.getKey().equals("c8y_SupportedOperations") || e.getKey().equals("c8y_SupportedMeasurements")) {
				// Remove the c8y_S from the fragment names
				if (value instanceof List) {
					for (Object ekey : (List<?>) value) {
						if (ekey != null && !(ekey instanceof String)) {
							ignore = true;
							break;
						}
					}
				} else {
					ignore = true;
				}
				if (ignore)
					payload.put(e.getKey(), value);
				else
					payload.put(e.getKey().replace("c8y_S", "s"), value);
			// Move the elements of position that are not numeric to flat c8y_Position.<key> fields; the numeric ones stay in position
			} else if (e.getKey().equals("c8y_Position") && value instanceof Map) {
				List<Object> eraseKeys = new ArrayList<>();
				@SuppressWarnings("unchecked")
				Iterator<Map.Entry<Object, Object>> iter = ((Map<Object, Object>) value).entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<Object, Object> e2 = iter.next();
					if (!(e2.getValue() instanceof Number)) {
						payload.put("c8y_Position."+e2.getKey(), e2.getValue());
						eraseKeys.add(e2.getKey());
					}
				}
				cleanMap(eraseKeys, (Map<Object, Object>)value);
				payload.put("position", value);
			} else {
				payload.put(e.getKey(), value);
			}
		}
		Message msg = new Message(payload);
		msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.ManagedObject");
		return msg;
	}
	
	/**
	 * Retrieves a list of all devices exposed by the Cumulocity IoT tenant
	 */
	private void doRequestAssets() {
		String error = "";
		try {
			InventoryFilter filter = new InventoryFilter().byFragmentType(IsDevice.class);
			PagedManagedObjectCollectionRepresentation mors = inventoryApi.getManagedObjectsByFilter(filter).get(1000, InventoryParam.withParents()); 
			mors.allPages().forEach(mor -> {
				if (chainStopped)
					return;
				Message m1 = reportDevice(mor, "cumulocity.devices");
				sendMessageToHost(m1);
			});
		} catch (Exception e) {
			String msg = "doRequestAssets: caught exception";
			this.logger.debug(msg, e);
			//try sending error message too 
			sendErrorMessage(msg + " " +e.getMessage(), "cumulocity.devices");
			error = e.getMessage();
		}
		Map<String, Object> payload = new HashMap<>();
		payload.put("msg", error);
		payload.put("requestId", -1);
		Message m = new Message(payload).putMetadataValue("sag.type", "com.raldemex.cumulocity.RequestAllDevicesComplete");
		m.putMetadataValue("sag.channel", "cumulocity.devices");
		sendMessageToHost(m);			
	}

	/**
	 * Converts a timestamp to seconds since the epoch.
	 * @param dt Datetime type object
	 * @return Epoch time value of the data time field in seconds.
	 */
	private double convertTime(DateTime dt) {
		if (dt == null) return 0.0;
		return dt.getMillis() / 1000.0;
	}
	
	/**
	 * After host connection is established, subscribe to channels based on the below configuration parameters.
	 * By default the connectivity chain will subscribe to all available measurements and devices.
	 * 	 
	 */
	public void hostReady()
	{
		//Log unchecked exceptions thrown in other threads of this thread group
		catchUncheckedException();
		try {
			MapExtractor cfg = new MapExtractor(config, "Cumulocity Transport");
			synchronized (subscriptions) {
				if (cfg.get("subscribeToAllMeasurements", true))
				{
					//Subscribe to receive all measurements				
					doSubscriptions("measurements", "*",null);
					//Subscribe to receive all alarms				
					doSubscriptions("alarms", "*",null);
					//Subscribe to receive all events				
					doSubscriptions("events", "*",null);	
				}
				if (cfg.get("subscribeToDevices", true))
					//Subscribe to receive details of all devices
					doSubscriptions("managedObjects", "*",null);				
				if (cfg.get("subscribeToOperations", false))
					//Subscribe to receive details of all operations
					doSubscriptions("operations", "*",null);
			}
			//Request descriptors of all devices associated with the tenant
			if (cfg.get("requestAllDevices", true)) 
				doRequestAssets();
			
		} catch (Exception e) {
			logger.error("Error on host ready: ", e);
		}		
	}
	
	/**
	 * Populate the dynamic attributes and properties of the managed object into the channel payload provided they are not null.
	 * @param payload Map containing the channel payload parameters.
	 * @param attributes Map containing the device channel attributes
	 */
	private void populateAttributes(Map<String, Object> payload, Map<String, Object> attributes) {
		for (Map.Entry<String, Object> e: attributes.entrySet()) {
			Object value = convertToDataType(e.getValue());
			if (value != null) {
				payload.put(e.getKey(), value);
			}
		}
	}
	
	private void handleDeleteNotification(String data, String channelName,String eventType){
		Map<Object, Object> deletedMap = new HashMap<>();
		deletedMap.put("id", data);
		Message msg=new Message(deletedMap);
		msg.putMetadataValue("sag.channel", channelName).putMetadataValue("sag.type",eventType);	
		sendMessageToHost(msg);
	}
	
	/**
	 * Used for subscribing to a specific data stream
	 * @param streamName Name of the stream to be subscribe to ie managed object, measurement etc..
	 * @param subscription Channel address of the subscription
	 */
	private void processSubscriptions(String streamName, String subscription, @SuppressWarnings("rawtypes") Map payload)
	{	
		
		String key = getSubscriptionKey(streamName, subscription, payload);
		if (subscriptions.containsKey(key))
			subscriptions.get(key).count++;
		else 
		{
			final String channel = getDefaultChannel(streamName);
			List<Subscription<String>> subs = new ArrayList<>();
			// Prepare for generic streams.
			if (streamName.equals("measurements")) {
				// generic measurement stream prepare
				subs.add(measurementSubscriber.subscribe("/measurements/" + subscription,
						subscriptionListenerLogger, new SubscriptionListener<String, NotificationHandler>() {
							@Override
							public void onNotification(Subscription subscription, NotificationHandler notification) {
								
								Object data = convertToDataType(notification.getData());
								// Drop invalid notifications
								if (data == null || (!(data instanceof Map) && !(data instanceof String))) return;	
								
								if (data instanceof String) {
									handleDeleteNotification((String)data,channel,"com.raldemex.cumulocity.MeasurementDeleted");
									return;
								}
								@SuppressWarnings("unchecked")
								Map<Object,Object> measurementRepresentation = (Map<Object, Object>)data;
								
								//Convert time from string to numeric type
								handleTimestampFields(measurementRepresentation);							
								//Replace Device ID instead of complete JSON representation for source field
								handleSourceField(measurementRepresentation);
								//Flatten the input JSON elements to create an array of Measurement objects
								final Map<Object, Object> measurements = new HashMap<>();
								measurementRepresentation.forEach((key, value) -> {
									if (value != null && value instanceof Map) {
										@SuppressWarnings("unchecked")
										Map<Object, Object> fragments = (Map<Object, Object>) value;
										for (Map.Entry<Object, Object> entry : fragments.entrySet()) {
											if (entry.getValue() != null && entry.getValue() instanceof Map
													&& ((Map<?, ?>) entry.getValue()).containsKey("value")) {
												measurements.put(key, value);
												break;
											}
										}
									}
								});
								
								
								measurements.keySet().forEach(key->{
									if(measurementRepresentation.containsKey(key))
										measurementRepresentation.remove(key);
								});
								measurementRepresentation.put("measurements", measurements);
								Message msg=new Message(measurementRepresentation);
								msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.Measurement");								
								sendMessageToHost(msg);
							}

							@Override
							public void onError(Subscription subscription, Throwable ex) {
								sendErrorMessage(ex.getMessage(), channel);
							}
						}, true));
			} else if (streamName.equals("events")) {
				subs.add(eventSubscriber.subscribe("/events/" + subscription, subscriptionListenerLogger,
						new SubscriptionListener<String, NotificationHandler>() {
							@Override
							public void onNotification(Subscription subscription, NotificationHandler notification) {
								Object data = convertToDataType(notification.getData());
								// Drop invalid notifications
								if (data == null || (!(data instanceof Map) && !(data instanceof String))) return;
								
								if (data instanceof String) {
									handleDeleteNotification((String)data,channel,"com.raldemex.cumulocity.EventDeleted");
									return;
								}
								Map<?,?> eventRepresentation = (Map<?, ?>) data;
								handleTimestampFields(eventRepresentation);							
								//Replace Device ID instead of complete JSON representation for source field
								handleSourceField(eventRepresentation);	
								Message msg=new Message(eventRepresentation);
								msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.Event");
								sendMessageToHost(msg);
							}

							@Override
							public void onError(Subscription subscription, Throwable ex) {
								sendErrorMessage(ex.getMessage(), channel);
							}
						}, true));
			} else if (streamName.equals("alarms")) {
				subs.add(alarmSubscriber.subscribe("/alarms/" + subscription, subscriptionListenerLogger,
						new SubscriptionListener<String, NotificationHandler>() {
							@Override
							public void onNotification(Subscription subscription, NotificationHandler notification) {
								Object data = convertToDataType(notification.getData());
								// Drop invalid notifications
								if (data == null || !(data instanceof Map)) return;
								@SuppressWarnings("unchecked")
								Map<Object,Object> alarmRepresentation = (Map<Object, Object>) data;
								handleTimestampFields(alarmRepresentation);							
								//Replace Device ID instead of complete JSON representation for source field
								handleSourceField(alarmRepresentation);
								Message msg=new Message(alarmRepresentation);
								msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.Alarm");								
								sendMessageToHost(msg);
							}

							@Override
							public void onError(Subscription subscription, Throwable ex) {
								sendErrorMessage(ex.getMessage(), channel);
							}
						}, true));
			} else if (streamName.equals("operations")) {
				subs.add(operationSubscriber.subscribe("/operations/" + subscription, subscriptionListenerLogger,
						new SubscriptionListener<String, NotificationHandler>() {

							@Override
							public void onNotification(Subscription subscription, NotificationHandler notification) {

								Object data = convertToDataType(notification.getData());
								// Skip noise
								if (data == null || !(data instanceof Map)) return;
								@SuppressWarnings("unchecked")
								Map<Object,Object> objectRepresentation = (Map<Object, Object>)data;
								

								// Convert time from string to numeric type
								handleTimestampFields(objectRepresentation);
									
								//Replace Device ID instead of complete JSON representation for source field
								if(objectRepresentation.containsKey("deviceId")){
									objectRepresentation.put("source", objectRepresentation.get("deviceId"));
									objectRepresentation.remove("deviceId");
								}
								Message msg=new Message(objectRepresentation);
								msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.Operation");
								sendMessageToHost(msg);
							}

							@Override
							public void onError(Subscription subscription, Throwable ex) {
								sendErrorMessage(ex.getMessage(), channel);
							}
						}, true));
			} else if (streamName.equals("managedObjects")) {
				subs.add(inventorySubscriber.subscribe("/managedobjects/" + subscription, subscriptionListenerLogger, new SubscriptionListener<String, NotificationHandler>() {
					@Override
					public void onNotification(Subscription subscription, NotificationHandler notification) {
						Object data = convertToDataType(notification.getData());
						if (data == null || (!(data instanceof Map) && !(data instanceof String))) return;
						if (data instanceof String) {
							handleDeleteNotification((String)data,channel,"com.raldemex.cumulocity.ManagedObjectDeleted");
							return;
						}
						
						@SuppressWarnings("unchecked")
						Map<String,Object> managedObjectRepresentation = (Map<String, Object>)data;
						
						//Convert time from string to numeric type
						handleTimestampFields(managedObjectRepresentation);						

						//Flatten the device input JSON elements ie: c8y_S[Measurement/Operations], c8y_Position						
						Map<String, String> nameMappings = new HashMap<String,String>()
							{{put("c8y_SupportedOperations","supportedOperations");
							put("c8y_SupportedMeasurements","supportedMeasurements");
							put("c8y_Position","position");
							put("childDevices", "childDeviceIds");
							put("childAssets", "childAssetIds");
							put("childAdditions", "childAdditionIds");
							put("deviceParents", "deviceParentIds");
							put("assetParents", "assetParentIds");
							put("additionParents", "additionParentIds");
							}};
						List<Object> eraseKeys = new ArrayList<>();
						nameMappings.forEach((key, value) -> { 
							eraseKeys.clear();
							Boolean ignore = false;
							if(managedObjectRepresentation.containsKey(key)) {
								Object v = managedObjectRepresentation.get(key);
								if (key.equals("c8y_SupportedOperations") || key.equals("c8y_SupportedMeasurements")) {
									// Keep the original name if the value is not a list of strings
									if (v instanceof List) {
										for (Object ekey : (List<?>) v) {
											if (ekey != null && !(ekey instanceof String)) {
												ignore = true;
												break;
											}
										}
									} else {
										ignore = true;
									}
								// Convert position to a flat structure if the individual elements are not numeric
								} else if (key.equals("c8y_Position") && v instanceof Map) {
									@SuppressWarnings("unchecked")
									Iterator<Map.Entry<Object, Object>> iter = ((Map<Object, Object>) v).entrySet().iterator();
									while (iter.hasNext()) {
										Map.Entry<Object, Object> e2 = iter.next();
										if (!(e2.getValue() instanceof Number)) {
											managedObjectRepresentation.put("c8y_Position."+e2.getKey(), e2.getValue());
											eraseKeys.add(e2.getKey());
										}
									}
									cleanMap(eraseKeys, (Map<Object, Object>)v);
								}
								managedObjectRepresentation.remove(key);
								if (ignore)
									managedObjectRepresentation.put(key, v);
								else
									managedObjectRepresentation.put(value, v);
							}
						});
						
						// Flatten nested references
						for (String referenceField : Arrays.asList("childDeviceIds", "childAssetIds", "childAdditionIds", "deviceParentIds", "assetParentIds","additionParentIds")) {
							if (managedObjectRepresentation.containsKey(referenceField)) {
								List<Object> newVal = new ArrayList<>();
								Object referenceRepresentation = managedObjectRepresentation.get(referenceField);
								if (referenceRepresentation != null && referenceRepresentation instanceof Map
										&& ((Map<?, ?>) referenceRepresentation).containsKey("references")) {
									Object references = ((Map<?, ?>) referenceRepresentation).get("references");
									if (references != null && references instanceof List) {
										for(Object ref: (List<Object>)references) {
											if (ref != null && ref instanceof Map && ((Map<?, ?>) ref).containsKey("managedObject")) {
												Object moRef = ((Map<?, ?>) ref).get("managedObject");
												if (moRef != null && moRef instanceof Map) {
													Object moId = ((Map<?,?>) moRef).get("id");
													newVal.add(moId);
												}
											}
										}
									}
								}
								managedObjectRepresentation.put(referenceField, newVal);
							}
						}
						
						Message msg = new Message(managedObjectRepresentation);
						msg.putMetadataValue("sag.channel", channel).putMetadataValue("sag.type", "com.raldemex.cumulocity.ManagedObject");
						sendMessageToHost(msg);
					}

					@Override
					public void onError(Subscription subscription, Throwable ex) {
						sendErrorMessage(ex.getMessage(), channel);
					}
				}, true));
			} else {
				sendErrorMessage("Invalid stream name provided ", channel);
				return;
			}
			
			subscriptions.put(key, new RefCountedSubscription(subs));
		}
	}
	
	private void cleanMap(List eraseKeys, Map v) {
		for (Object o : eraseKeys) {
			if (v != null && v.containsKey(o))
				v.remove(o);
		}
	}
	
	/**
	 * Extract the time string from the JSON event representation and converts it to a numeric type.
	 * @param data Map object containing the JSON representation of the object.
	 */
	private void handleTimestampFields(Map data)
	{
		// Convert time from string to numeric type
		for (String timeField : Arrays.asList("time", "lastUpdated", "creationTime", "firstOccurrenceTime")) {
			if (data.containsKey(timeField)) {
				Object t = data.get(timeField);
				if (t != null && t instanceof String) {
					data.put(timeField, convertTime(DateTimeConverter.string2Date((String) t)));
				}
			}
		}		
	}
	
	/**
	 * Extract the source id from the Json representation.
	 * @param data Map object containing the JSON representation of the object
	 */
	private void handleSourceField(Map data)
	{
		if (data.containsKey("source") && data.get("source") != null && data.get("source") instanceof Map
				&& ((Map<?, ?>) data.get("source")).containsKey("id")) {
			Object id = ((Map<?, ?>) data.get("source")).get("id");
			data.put("source", id);
		}			
	}
	
	private void sendErrorMessage(String msg, String channel)
	{
		Map<String,Object> payload=new HashMap<>();
		payload.put("message",msg);	
		Message m = new Message(payload).putMetadataValue("sag.type", "com.raldemex.cumulocity.Error");
		if(channel != null)
			m.putMetadataValue("sag.channel",channel);
		sendMessageToHost(m);
	}
	
	/**
	 * Manages the response for channel subscription
	 */
	private static class SubscribeResponseListener implements SubscribeOperationListener {
		Logger logger;
		SubscribeResponseListener(Logger logger) 
		{
			this.logger = logger;
		}
		public void onSubscribingSuccess(String channelId) {
			logger.debug("Successfully subscribed: {}", channelId);
		}

		public void onSubscribingError(String channelId, String message, Throwable throwable) {
			logger.error("Error when subscribing channel: {}, error: {}", channelId, message, throwable);
		}
	}
	
	
	private static final class Identity implements SubscriptionNameResolver<String> {
		@Override
		public String apply(String id) {
			return id;				
		}		
	};
	
	private interface Handler {
		void processMessage(Message m, @SuppressWarnings("rawtypes") Map payload);
		void processBatchMessage(List<Message> message);
		
	}
	private abstract class GenericHandler implements Handler {
		
			@Override
			public void processBatchMessage(List<Message> message) {
				message.forEach(m->{
					if (chainStopped)
						return;
					processMessage(m, (Map<?, ?>) m.getPayload());
				});
				
			}

	}
	private Map<String,Handler> msgTypeHandlers = new HashMap<>();
	private void initHandlers()
	{
		msgTypeHandlers.put("com.raldemex.cumulocity.Subscribe", new GenericHandler() {
			@Override
			public void processMessage(Message m, @SuppressWarnings({ "rawtypes" }) Map payload) {
				processSubscriptions(payload);
			}
		});
		msgTypeHandlers.put("com.raldemex.cumulocity.Unsubscribe",  new GenericHandler() {
			// Unsubscribe to generic streams
			@Override
			public void processMessage(Message m, @SuppressWarnings({ "rawtypes" }) Map payload) {
				processUnsubscriptions(payload);
			}
		});
		msgTypeHandlers.put("com.raldemex.cumulocity.SubscribeMeasurements",  new GenericHandler() {
			// Subscribe to measurements, alarms and events
			@SuppressWarnings({ "rawtypes" })
			@Override
			public void processMessage(Message m, Map payload) {
				MapExtractor config = new MapExtractor(payload, "SubscribeMeasurements");
				String param = config.getStringAllowEmpty("assetId", null);
				synchronized (subscriptions) {
					doSubscriptions("measurements", param, payload);
					doSubscriptions("alarms", param, payload);
					doSubscriptions("events", param, payload);
				}
			}
		});
		msgTypeHandlers.put("com.raldemex.cumulocity.UnsubscribeMeasurements",  new GenericHandler() {
			// Unsubscribe to measurements, alarms and events
			@SuppressWarnings({ "rawtypes" })
			@Override
			public void processMessage(Message m, Map payload) {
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
	
	/**
	 * Send out messages to Raldemex
	 * @param m  Outgoing message instance created for each event
	 */
	private void sendMessageToHost(Message m)
	{
		if (m == null) return;
		
		if (chainStopped) {
			return;
		}
		
		hostSide.sendBatchTowardsHost(Collections.singletonList(m));
	}

	private String getDefaultChannel(String streamName)
	{
		return streamName.equals("managedObjects") ? "cumulocity.devices" : "cumulocity.measurements";
	}
	
	@SuppressWarnings("rawtypes")
	private static String getSubscriptionKey(String streamName, String subscription, Map payload) {
		return streamName + "_" + subscription; 
		
	}
	@SuppressWarnings({"rawtypes" })
	private void processSubscriptions(Map payload) {
		MapExtractor config = new MapExtractor(payload, "Subscribe");
		String streamName = config.getStringDisallowEmpty("streamName");
		String subscription = config.getStringDisallowEmpty("subscription", "*");
		synchronized (subscriptions) {
			doSubscriptions(streamName.trim(), subscription.trim(), payload);
		}		
	}
	
	
	@SuppressWarnings({"rawtypes" })
	private void processUnsubscriptions(Map payload) {
		MapExtractor config = new MapExtractor(payload, "Unsubscribe");
		String streamName = config.getStringDisallowEmpty("streamName");
		String subscription = config.getStringDisallowEmpty("subscription", "*");
		synchronized (subscriptions) {
			doUnsubscriptions(streamName.trim(), subscription.trim(), payload);
		}		
	}
	
	
	@SuppressWarnings("rawtypes")
	private void doSubscriptions(String streamName, String subscription, Map payload) {
		processSubscriptions(streamName, subscription, payload);
	}
	@SuppressWarnings("rawtypes")
	private void doUnsubscriptions(String streamName, String param, Map payload) {
		String key = getSubscriptionKey(streamName, param, payload);
		if (subscriptions.containsKey(key)) {
			if (subscriptions.get(key).unsubscribeOneCount())
				subscriptions.remove(key);
		} else {
			logger.warn("Too many unsubscribe requests for stream " + streamName +" param: " + param);
		}		
	}
	
	/**
	 * A message has been received from the Raldemex host. Parameters specific to the type of event such as enabling all/ selected channel subscriptions/unsubscriptions
	 * 
	 */
	public void deliverMessageTowardsTransport(Message message)
	{
		String msgType = message.getMetadataMap().get("sag.type").toString();
		  if (chainStopped) 
			    return;
		
		Handler handler = msgTypeHandlers.get(msgType);
		if (handler != null)
			handler.processMessage(message, (Map<?, ?>)message.getPayload());
		else
			logger.warn("Got unrecognised event type " + msgType);
	}
	
	/**
	 * Runs a task and, if it throws, makes note of the exception
	 * @param old exception recorded so far, or null
	 * @param f task to run
	 * @return the exception thrown by f, or old if f completed normally
	 */
	private Exception wrapException(Exception old, Runnable f)
	{
		try {
			f.run();
			return old;
		} catch (Exception e) {
			logger.debug("wrapException: caught", e);
			return e;
		}
	}

	/**
	 * Stop this instance of the chain
	 * @exception Exception allow overriding implementation to throw any exception which will be logged before the chain instance stops
	 */
	public void shutdown() throws Exception
	{
		Exception ex = null;
		chainStopped = true;
		for (RefCountedSubscription s : subscriptions.values()) {
			ex = wrapException(ex, () -> s.shutdown());
		}
		ex = wrapException(ex, () -> subscriptions.clear());	
		if (this.measurementSubscriber != null)
			ex = wrapException(ex, () -> this.measurementSubscriber.disconnect());
		if (this.eventSubscriber != null)
			ex = wrapException(ex, () -> this.eventSubscriber.disconnect());
		if (this.alarmSubscriber != null)
			ex = wrapException(ex, () -> this.alarmSubscriber.disconnect());
		if (this.operationSubscriber != null)
			ex = wrapException(ex, () -> this.operationSubscriber.disconnect());
		if (this.inventorySubscriber != null)
			ex = wrapException(ex, () -> this.inventorySubscriber.disconnect());
		if (this.platform != null)
			ex = wrapException(ex, () -> ((PlatformImpl)this.platform).close());
		if (ex != null) {
			logger.debug("Caught exception during shutdown", ex);
			throw ex;
		} else {
			logger.debug("Closed Cumulocity IoT Connection");
		}
	}
	
	/**
	 * Sets exception handlers on the threads of the current thread group that log unchecked exceptions at debug level.
	 */
	private void catchUncheckedException()
	{
		ThreadGroup currentGroup = Thread.currentThread().getThreadGroup();
		if (currentGroup != null) {
		
			int noThreads = currentGroup.activeCount();
			Thread[] listThreads = new Thread[noThreads];
			noThreads = currentGroup.enumerate(listThreads);
			for (int i = 0; i < noThreads; i++) {
				listThreads[i].setUncaughtExceptionHandler((t,e) -> {
					logger.debug("Exception thrown by " + t.getName() + " " + Arrays.toString(e.getStackTrace()));
				});
			}
		}
	}
	
	/**
	 * Validation of chain config parameters
	 * 
	 * @param config chain configuration
	 */
	private void validateParams(Map<String, Object> config)
	{
		MapExtractor cfg = new MapExtractor(config, "Cumulocity Transport");
		forceInitialHost = cfg.get("forceInitialHost", false);

		Map<String,String> env =  System.getenv();
		String baseUrl = env.get("C8Y_BASEURL");
		if (baseUrl != null && !baseUrl.isEmpty()) {
			forceInitialHost = true;
			url = baseUrl;
			username = env.get("C8Y_USER");
			tenant = env.get("C8Y_TENANT");
			password = env.get("C8Y_PASSWORD");
			String appName = env.get("APPLICATION_NAME");
			if (appName != null && !appName.isEmpty()) {
				appKey = getAppKey(appName);
			}
			if (appKey == null) {
				appKey = cfg.getStringDisallowEmpty("appKey");
			}
		} else {
			username = cfg.getStringDisallowEmpty("username");
			password = cfg.getStringDisallowEmpty("password");
			appKey = cfg.getStringDisallowEmpty("appKey");
			tenant = cfg.getStringAllowEmpty("tenant",null);
			url = cfg.getStringDisallowEmpty("url");
		}
	}

	private String getAppKey(String applicationName) {
		CumulocityBasicCredentials creds = new CumulocityBasicCredentials(username, tenant, password, null, null);
		PlatformImpl platformImpl = new PlatformImpl(url, creds);
		platformImpl.setForceInitialHost(true);
		RestConnector restConnector = platformImpl.createRestConnector();
		ApplicationCollectionRepresentation collection = restConnector.get("/application/applicationsByName/"+applicationName, new CumulocityMediaType("applicationcollection"), ApplicationCollectionRepresentation.class);
		platformImpl.close();
		List<ApplicationRepresentation> applications = collection.getApplications();
		if (applications.size() == 1)
			return applications.get(0).getKey();
		return null;
	}
}
