/*
 * Maps type names to field types and turns event strings into Event objects. It looks up the name
 * before the first '(' and passes the trimmed text to that EventType's parse. The constructor adds
 * the built-in field types and then registers the given event types. Registering a type first
 * calls setEventParser, which registers its nested field types through internalRegisterType, and
 * then stores the type itself. Types are stored by name, so a later type with the same name
 * replaces the earlier one.
 */
package com.raldemex.event.parser;

import com.raldemex.event.Event;
import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A EventParser is used to parse String events into {@link Event} objects. 
 * <p>
 * <code>EventParser</code> instances can contain multiple registered types.
 *   
 * <p>
 * For example, to create a EventParser containing the two event types: anEventType and aSecondEventType:
 * <pre>
 * 	EventType anEventType = new EventType("anEventType", 
 * 		new KeyValuePair<String, FieldType<?>>("field1", FieldTypes.INTEGER),
 * 		new KeyValuePair<String,FieldType<?>>("field2", FieldTypes.FLOAT),
 * 		new KeyValuePair<String,FieldType<?>>("field3", FieldTypes.BOOLEAN)
 * 	);
 * 
 * 	EventType aSecondEventType = new EventType("aSecondEventType", 
 * 		new KeyValuePair<String, FieldType<?>>("name", FieldTypes.STRING),
 * 		new KeyValuePair<String,FieldType<?>>("age", FieldTypes.INTEGER)
 * 	);
 * 	
 *  EventParser parser = new EventParser(anEventType, aSecondEventType);
 *
 *  Event anEventEvent = parser.parse("anEventType(12, 12.1, false)");
 *  
 *  Event aSecondEventEvent = parser.parse("aSecondEventType("someName", 60)");
 *</pre> 
 */
public class EventParser{

	/**
	 * Keys come from getName(). For composite types the key includes parameters, such as
	 * "dictionary<string,integer>". A ConcurrentHashMap lets lookups run alongside registrations.
	 */
	private final Map<String, FieldType<?>> registerTypes = new ConcurrentHashMap<String,FieldType<?>>(); 

	/**
	 * A shared instance holding only the built-in types, returned by getDefaultParser.
	 */
	private static final EventParser staticThreadSafeParser = new EventParser();
	
	/**
	 * Constructs an <code>EventParser</code> with the built-in field types
	 * and the given event types registered.
	 *
	 * @param types An arbitrary number of pre-registered {@link EventType}s as varargs.
	 */
	public EventParser(EventType... types) {
		// Each parser gets its own entries for the built-in types, so they are always found by
		// name even when no event types are given.
		registerTypes.put(FieldTypes.STRING.getName(), FieldTypes.STRING);
		registerTypes.put(FieldTypes.INTEGER.getName(), FieldTypes.INTEGER);
		registerTypes.put(FieldTypes.FLOAT.getName(), FieldTypes.FLOAT);
		registerTypes.put(FieldTypes.BOOLEAN.getName(), FieldTypes.BOOLEAN);
		registerTypes.put(FieldTypes.LOCATION.getName(), FieldTypes.LOCATION);
		registerTypes.put(FieldTypes.DECIMAL.getName(), FieldTypes.DECIMAL);
		registerTypes.put(ContextFieldType.TYPE.getName(), ContextFieldType.TYPE);
		registerTypes.put(ChannelFieldType.TYPE.getName(), ChannelFieldType.TYPE);
		registerTypes.put(ListenerFieldType.TYPE.getName(), ListenerFieldType.TYPE);
		
		for (EventType t : types) {
			registerEventType(t);
		}
	}
	
	/**
	 * Returns a shared <code>EventParser</code>.
	 * <p>
	 * As this shared parser may also be used by other users, calling
	 * {@link #registerEventType(EventType)} and {@link #deregisterEventType(EventType)}  is unsupported.
	 * Instead an <code>EventParser</code> can be constructed at any time to register
	 * a different set of types.
	 * 
	 * @deprecated 
	 * @return a shared <code>EventParser</code> with no registered event types.
	 **/
	@Deprecated
	public static EventParser getDefaultParser() {
		return(staticThreadSafeParser);
	}
	
	/**
	 * Register an event type, after which the EventParser 
	 * can be used to parse event Strings to {@link Event} 
	 * objects of that type.
	 * 
	 * @param type an {@link EventType} object to register
	 */
	public void registerEventType(EventType type){
			// Event types need no separate handling and go through the general registerType path.
			registerType(type);
	}
	
	/**
	 * Returns the FieldType associated with a name.
	 * <p>
	 * This allows the parser to be used to get a predefined FieldType.
	 * 
	 * @param typeName a String of a field name or type name
	 * @return the associated field type.
	 */
	public FieldType<?> getType(String typeName) {
		return(registerTypes.get(typeName));
	}
	
	/**
	 * Registers a field type under its name, together with the field types
	 * it refers to.
	 * 
	 * For registering an EventType use {@link #registerEventType(EventType)}.
	 *
	 * @param fieldType to register
	 */
	public void registerType(FieldType<?> fieldType) {
		// Nested field types are registered before the type itself, each time with a new seen-set
		// for that registration.
		fieldType.setEventParser(this, new HashSet<FieldType<?>>());
		registerTypes.put(fieldType.getName(), fieldType);
	}
	

	/**
	 * Deregisters the EventType so that it cannot be used to parse a 
	 * event String to an {@link Event}.
	 * 
	 * @param type to deregister
	 */
	public void deregisterEventType(EventType type){
		// The instanceof test fails only for null, so a null argument is ignored. Only the event
		// type's own name is removed; the field types it registered stay.
		if (type instanceof EventType) {
			registerTypes.remove(type.getName());
		}
	}
	
	/**
	 * Gets the EventType definition associated with a name.
	 * <p>
	 * This allows the parser to be used to get a predefined EventType definition.
	 * 
	 * @param name a String name of a previously provided definition.
	 * @return EventType definition, or null if none exists.
	 */
	public EventType getEventType(String name){
		FieldType<?> evtType = registerTypes.get(name); 
		// Names registered as plain field types, such as "integer", return null here rather than a
		// cast failure.
		if (evtType instanceof EventType){
			return (EventType)evtType;
		} else {
			return null;
		}
	}
	
	/**
	 * Used to parse a String event to an {@link Event} object.
	 * 
	 * @param eventString a String event in the format 
	 *	<code>event_type_name(field1_value,field2_value,...)</code>.
	 * @return a {@link Event} object
	 * @throws ParserRuntimeException if the <code>eventString</code> is not
	 *  valid for any reason.
	 */
	public Event parse(String eventString) throws ParserRuntimeException {
		
		Substring trimmedEventString = new Substring(eventString).trim();
		
		// Only text ending in ')' and holding a '(' goes on to the type lookup. Anything else gets the
		// invalid-string exception.
		if (trimmedEventString.endsWith(")") && trimmedEventString.indexOf("(") != -1){
			String typeName = getTypeName(trimmedEventString);

			EventType type = getEventType(typeName);
			
			if (type==null) {
				throw new ParserRuntimeException("EventParser.parse() : The EventType \""+typeName+"\" is not a known type in this parser.");
			}
	
			// A new back-reference list is used for each event, so objects from separate parse
			// calls are never linked.
			return (type.parse(trimmedEventString, new ArrayList<AnyFieldValue>()));
		}
		throw new ParserRuntimeException("EventParser.parse() : \"" + eventString +"\" is not a valid event string.");
	}

	
	/**
	 * A method to get the event type name from a event string in the format
	 * <code><i>event_type_name</i>(<i>field1_value</i>, <i>field2_value</i>, ...)</code>.
	 * 
	 * @param eventString an event string from which the type name is extracted
	 * 
	 * @return the type name in the event string
	 */
	public static String getTypeName(String eventString){
		if (eventString!=null){
			// The name is everything before the first '(' with whitespace trimmed. For example,
			// "Tick (1, 2.0)" gives "Tick". It returns null when there is no '('.
			int pos = eventString.indexOf("(");
			if (pos != -1) {
				return(eventString.substring(0, pos).trim());			
			}
		}
		
		return(null);
	}
	
	/**
	 * Follows the same rule as the String version but works on a Substring.
	 */
	protected static String getTypeName(Substring eventString){
		if (eventString!=null){
			int pos = eventString.indexOf("(");
			if (pos != -1) {
				return(eventString.substring(0, pos).trim().toString());			
			}
		}
		
		return(null);
	}

	void internalRegisterType(FieldType<?> type) {
		// Stores the type without calling setEventParser. It is called from setEventParser
		// implementations, which handle the recursion themselves.
		registerTypes.put(type.getName(), type);
	
	}
}
