package com.raldemex.cumulocity;

class Constants {
	/** For all plugin-to-integration commands */
	public static final String SUBSCRIBE = "com.raldemex.cumulocity.Subscribe";
	public static final String UNSUBSCRIBE = "com.raldemex.cumulocity.Unsubscribe";
	public static final String SUBSCRIBE_MEASUREMENTS = "com.raldemex.cumulocity.SubscribeMeasurements";
	public static final String UNSUBSCRIBE_MEASUREMENTS = "com.raldemex.cumulocity.UnsubscribeMeasurements";
	/** For all plugin-to-integration commands when it fails */
	public static final String ERROR_TYPE = "com.raldemex.cumulocity.Error";
	/** For all plugin-to-client events to indicate completion of subscription to all devices */
	public static final String REQUEST_ALL_DEVICES_COMPLETE = "com.raldemex.cumulocity.RequestAllDevicesComplete";
	
	/** For alarms */
	public static final String ALARM_TYPE = "com.raldemex.cumulocity.Alarm";
	/** For events */
	public static final String EVENT_TYPE = "com.raldemex.cumulocity.Event";
	/** For managedObjects */
	public static final String MANAGED_OBJECT = "com.raldemex.cumulocity.ManagedObject";
	/** For measurements */
	public static final String MEASUREMENT_TYPE = "com.raldemex.cumulocity.Measurement";
	/** For measurement fragments */
	public static final String MEASUREMENT_FRAGMENT_TYPE = "com.raldemex.cumulocity.MeasurementFragment";
	/** For device operations */
	public static final String DEVICE_OPERATION_TYPE = "com.raldemex.cumulocity.Operation";
	
	
	/** For deleted managedObjects */
	public static final String MANAGED_OBJECT_DELETED = "com.raldemex.cumulocity.ManagedObjectDeleted";
	/** For deleted measurements */
	public static final String MEASUREMENT_DELETED_TYPE = "com.raldemex.cumulocity.MeasurementDeleted";
	/** For deleted events */
	public static final String EVENT_DELETED_TYPE = "com.raldemex.cumulocity.EventDeleted";

	/** For data messages */
	public static final String DATA_CHANNEL = "cumulocity.measurements";
	public static final String MEASUREMENT_FRAGMENT_DATA_CHANNEL = "cumulocity.measurement.fragments";
	/** For managed object messages */
	public static final String DEVICES_CHANNEL = "cumulocity.devices";
	/** For subscribed data */
	public static final String MEASUREMENT_STREAM_TYPE = "measurements";
	public static final String EVENTS_STREAM_TYPE = "events";
	public static final String ALARMS_STREAM_TYPE = "alarms";
	public static final String OPERATIONS_STREAM_TYPE = "operations";
	public static final String MANAGEDOBJECTS_STREAM_TYPE = "managedObjects";

}
