package com.raldemex.event;

import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Event class provides a high level abstraction for defining a String Format Event and
 * manipulating its fields. Moreover, you can specify the format of the Event and easily
 * parse and reformat at a later stage if the raw string form is needed.
 */
public class Event
{
	// fields
	private String eventText; 

	private EventType eventType;
	private String name;
	private Map<String, Object> fields; 
	private EventParser eventParser;

	private boolean initialized = false;

	private static final Logger logger = Logger.getLogger(Event.class);

	/**
	 * Initializes the timestamp.
	 **/
	private double timeStamp = 0.0;

	private String channel = null;

	/**
	 * Constructs an <code>Event</code> from an Event <code>String</code>.
	 * The EventParser will be set when <code>setEventParser()</code> is called.
	 * If the <code>eventParser</code> has not been set, the default
	 * <code>EventParser</code> will be used when <code>getField()</code> or
	 * <code>setField()</code> is called.
	 * @param eventString String representing an Event
	 * @param eventChannel the channel to which this event is initially directed
	 */
	public Event(String eventString, String eventChannel)
	{
		eventText = eventString;
		channel = eventChannel;
	}

	/**
	 * Construct an event from an event string without a channel
	 * @param eventString String representing an Event
	 */
	public Event(String eventString)
	{
		eventText = eventString;
	}

	/**
	 * Construct an event directly with an event type.
	 * @param type the event type it will be
	 */
	public Event(EventType type) {
		name = type.getName();
		fields = Collections.synchronizedMap(new LinkedHashMap<String, Object>());
		eventType = type;
		eventText = "";
	}


	public String getText() {
		if (eventType != null)
			eventText = eventType.format(this);
		return eventText;
	}

	/**
	 * 
	 * A utility API which lets you access the EventType object 
	 * @return EventType object
	 **/
	public EventType getEventType() {
		if (!initialized)
		{
			try
			{
				this.initialize();
			}
			catch (ParserRuntimeException pre)
			{
				logger.warn("EventType.getEventType() exception.", pre);
			}
		}

		return eventType;
	}

	/**
	 * Gets the name name of the Event.
	 * @return  a <code>String</code> representing the name of the 
	 *  Event or null if the line doesn't comply with the format ex: <br>
	 *  my.package.MyEvent(...) or MyEvent(...). 
	 */
	public String getName()
	{
		if (name == null && eventText != null)
		{
			name = EventParser.getTypeName(eventText);
			if (name == null)
				logger.warn("Event.getName(): eventString \""+eventText+"\" is invalid");
		}

		return name;
	}

	/**
	 * Return a String representation of this Event.
	 * @return  a <code>String</code> representing the event's text.
	 */
	public String toString()
	{
		return getText();
	}

	/**
	 * Sets the EventParser that will be used to set parsing rules for a series
	 * of field types.
	 * @param eventParser The EventParser to use for parsing field types.
	 */
	public synchronized void setEventParser(EventParser eventParser)
	{
		if (eventParser != null)
			this.eventParser = eventParser;
		else
			logger.error("Event.setEventParser() - eventParser parameter cannot be null");
	}

	/**
	 * Sets the specified field for this Event.
	 * An exception will be thrown if a field with the specified name does not
	 * exist for this Event.
	 * @param name field name to be set
	 * @param value the value to be set to
	 * @throws ParserRuntimeException
	 */
	public void setField(String name, Object value) throws ParserRuntimeException
	{
		if(name == null) {
			logger.warn("Event.setField() - name cannot be null");
			throw new ParserRuntimeException("Event.setField() - name cannot be null");
		}
		
		if (!initialized)
			this.initialize();

		if (fields != null) {
			Field<?> field = eventType.getField(name);
			if (null == field)
				throw new ParserRuntimeException("Invalid field name \"" + name + "\" for event of type \"" +eventType.getName() + "\"");

			if(value == null)
				value = field.getType().defaultValue();
			else
				field.getType().assertAssignable(value, name);
			
			fields.put(name, value);
			return;
		}
		throw new ParserRuntimeException("Invalid field name \"" + name + "\" for event \"" + getText() + "\"");
	}

	/**
	 * Sets the value of the given field for this Event.
	 * @param <T> the field's value type
	 * @param field the field definition
	 * @param value the value to be set to
	 * @return this Event
	 * @throws ParserRuntimeException
	 */
	public <T> Event setField(Field<T> field, T value) throws ParserRuntimeException
	{
		this.setField(field.getName(), value);
		return this;
	}

	public <T> Event setField(String name, FieldType<T> type, T value) throws ParserRuntimeException
	{
		this.setField(name, value);
		return this;
	}
	
	/**
	 * Gets the value of a field by name.
	 * An exception will be thrown if a field with the specified name does not
	 * exist for this Event.
	 * @param name field name to get value for
	 * @return Object corresponding to the specified field name
	 * @throws ParserRuntimeException If any other error occurs retrieving the field
	 */
	public Object getField(String name) throws ParserRuntimeException
	{
		if (name == null)
			throw new ParserRuntimeException("Field name cannot be null");

		if (!initialized)
			this.initialize();

		if (fields != null) {
			Object value = fields.get(name);
			if (null == value) {
				// get the default value
				Field<?> field = eventType.getField(name);
				if (field == null) 
					throw new ParserRuntimeException("Invalid field name \"" + name + "\" for event of type \"" +eventType.getName() + "\"");
				FieldType<?> fieldType = field.getType();
				value = fieldType.defaultValue();
				fields.put(name, value);
			}
			return value;
		}
		throw new ParserRuntimeException("Invalid field name \"" + name + "\" for event \"" + getText() + "\"");
	}

	public <T> T getField(Field<T> field) throws ParserRuntimeException
	{
		return getField(field.getName(), field.getType());
	}

	@SuppressWarnings("unchecked")
	public <T> T getField(String name, FieldType<T> type) throws ParserRuntimeException
	{
		return (T) type.getTypeClass().cast(getField(name));
	}

	/**
	 * Returns all fields as a <code>Map</code> where the key is the <code>String</code>
	 *	field name and the value is an instance of the field's <b>Object</b>
	 *  implementation class, ex: <code>Int, Long, Double, String, etc</code>.
	 *  
	 * @return a Map collection of all fields keyed by field name
	 * @throws ParserRuntimeException
	 */
	public Map<String, Object> getFieldsMap() throws ParserRuntimeException
	{
		if (!initialized)
			this.initialize();

		if (eventType == null || fields == null || eventType.getFieldNames().length == fields.size())
			return fields;

		for (String name : eventType.getFieldNames())
			if (!fields.containsKey(name))
				fields.put(name, eventType.getField(name).getType().defaultValue());

		return fields;
	}


	/**
	 * Gets the timestamp of this Event.
	 * @return <code>double</code>
	 */
	public double getTime()
	{
		return this.timeStamp;
	}
	
	/**
	 * Sets the timestamp of this Event.
	 * @param d the timestamp to set
	 */
	public void setTime(double d)
	{
		this.timeStamp = d;
	}
	
	/**
	 * Gets the channel name for this Event.
	 * @return  The channel name
	 */
	public String getChannel()
	{
		return channel;
	}
	
	/**
	 * Sets the channel that this Event should be sent to.
	 * @param newChannel	The name of the new channel. 
	 * If null, this is set to the empty string. 
	 */
	public void setChannel(String newChannel)
	{
		this.channel = null == newChannel ? "" : newChannel;
	}
	
	private synchronized void initialize() throws ParserRuntimeException {
		if (!initialized) {			
			
			if (null != eventText && 0 != eventText.length()) {
				fields = new LinkedHashMap<String, Object>();
				try
				{
					// no EventParser has been assigned
					if (eventParser == null)
						eventParser = EventParser.getDefaultParser();
					
					Event tmpEvent = eventParser.parse(eventText);
					
					if (tmpEvent == null) {
						String errorMessage = "Error while parsing - " + eventText;
						logger.warn("Event.initialize() - parse error: " + eventText);
						throw new ParserRuntimeException(errorMessage);
					}
					else {
						fields = tmpEvent.fields;
						this.name = tmpEvent.name;
						this.eventType = tmpEvent.eventType;
					}
				}
				catch (Exception pe)
				{
					String msg = "Error while parsing - " + eventText + ": " + pe.getMessage();
					logger.info("Event.initialize() error while parsing - " + eventText + ": " + pe.getMessage());
					throw new ParserRuntimeException(msg, pe);
				}
			}
			
			initialized = true;
		}
	}

}
