package com.raldemex.cumulocity;

@SuppressWarnings("javadoc") 
class Constants {
	//Inbound Action event type:
	public static final String SUBSCRIBE = "com.raldemex.cumulocity.Subscribe";
	public static final String UNSUBSCRIBE = "com.raldemex.cumulocity.Unsubscribe";
	public static final String SUBSCRIBE_MEASUREMENTS = "com.raldemex.cumulocity.SubscribeMeasurements";
	public static final String UNSUBSCRIBE_MEASUREMENTS = "com.raldemex.cumulocity.UnsubscribeMeasurements";
	
	//Outbound event types:
	
	public static final String ERROR_TYPE = "com.raldemex.cumulocity.Error";
	public static final String REQUEST_ALL_DEVICES_COMPLETE = "com.raldemex.cumulocity.RequestAllDevicesComplete";
	
	public static final String ALARM_TYPE = "com.raldemex.cumulocity.Alarm";
	
	public static final String EVENT_TYPE = "com.raldemex.cumulocity.Event";
	public static final String MANAGED_OBJECT = "com.raldemex.cumulocity.ManagedObject";
	public static final String MEASUREMENT_TYPE = "com.raldemex.cumulocity.Measurement";
	public static final String DEVICE_OPERATION_TYPE = "com.raldemex.cumulocity.Operation";
	public static final String MANAGED_OBJECT_DELETED = "com.raldemex.cumulocity.ManagedObjectDeleted";
	public static final String MEASUREMENT_DELETED_TYPE = "com.raldemex.cumulocity.MeasurementDeleted";
	
	/**
	 * Event raised when an event has been deleted
	 */
	public static final String EVENT_DELETED_TYPE = "com.raldemex.cumulocity.EventDeleted";
	
	
	//Channels
	public static final String DATA_CHANNEL = "cumulocity.measurements";
	public static final String DEVICES_CHANNEL = "cumulocity.devices";
	
	/**
	 * The type used in Subscribe, Unsubscribe, &amp; RequestAllDevices &amp; the events they produce 
	 */
	public static final String MEASUREMENT_STREAM_TYPE = "measurements";
	
	/**
	 * The type used in Subscribe, Unsubscribe, &amp; RequestAllDevices &amp; the events they produce
	 */
	public static final String EVENTS_STREAM_TYPE = "events";
	
	/**
	 * The type used in Subscribe, Unsubscribe, &amp; RequestAllDevices &amp; the events they produce
	 */
	public static final String ALARMS_STREAM_TYPE = "alarms";

	/**
	 * The type used in Subscribe, Unsubscribe, &amp; RequestAllDevices &amp; the events they produce 
	 */
	public static final String OPERATIONS_STREAM_TYPE = "operations";

	/**
	 * The type used in Subscribe, Unsubscribe, &amp; RequestAllDevices &amp; the events they produce
	 */
	public static final String MANAGEDOBJECTS_STREAM_TYPE = "managedObjects";

}
