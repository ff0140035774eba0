/*
 * Builds an EventParser from an event-type XML string. EventTypeXMLParser produces the event
 * definitions, and each one becomes an EventType whose fields are made from the member type names
 * and then registered with the parser. Definitions that refer to event types not yet registered
 * are retried in later passes, until a pass makes no progress. Registered types are also kept in a
 * map, keyed by name in registration order, which the constructor makes read-only once setup is
 * done. Finally, the location event type is removed from the parser.
 */
package com.raldemex.event.parser.util;

import com.raldemex.event.parser.AnyFieldType;
import com.raldemex.event.parser.BooleanFieldType;
import com.raldemex.event.parser.ChannelFieldType;
import com.raldemex.event.parser.DecimalFieldType;
import com.raldemex.event.parser.DictionaryFieldType;
import com.raldemex.event.parser.EventParser;
import com.raldemex.event.parser.EventType;
import com.raldemex.event.parser.Field;
import com.raldemex.event.parser.FieldType;
import com.raldemex.event.parser.FieldTypes;
import com.raldemex.event.parser.FloatFieldType;
import com.raldemex.event.parser.IntegerFieldType;
import com.raldemex.event.parser.LocationFieldType;
import com.raldemex.event.parser.SequenceFieldType;
import com.raldemex.event.parser.StringFieldType;
import com.raldemex.util.Logger;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventParserInitializer 
{
	private String eventTypeXML;
	private EventParser eventParser;
	private EventTypeXMLParser evtXmlParser;
	private static final Logger logger = Logger.getLogger(EventParserInitializer.class);

	public EventParserInitializer(String eventTypeXML, String... ignoreList)
	{
		this.eventTypeXML = eventTypeXML;
		setupParser(ignoreList);
		// The map is wrapped only after setupParser has filled it; wrapping it earlier would make
		// the puts in registerEventDefinition throw UnsupportedOperationException.
		registeredEventTypes = Collections.unmodifiableMap(registeredEventTypes);
	}
	
	public EventParser getParser()
	{
		return eventParser; 
	}
	
	public EventTypeXMLParser getXmlParser()
	{
		return evtXmlParser;
	}
	
	public Map<String, EventType> getEventTypes() {
		return registeredEventTypes;
	}

	/**
	 * Field initialisers run before the constructor body, so this map exists by the time
	 * setupParser writes to it.
	 */
	private Map<String, EventType> registeredEventTypes = new LinkedHashMap<String, EventType>();

	private void setupParser(String... ignoreList)
	{
		evtXmlParser = new EventTypeXMLParser(eventTypeXML, true, ignoreList);
		List<EventDefinition> eventDefs = null;
		// If the XML parser gives no definition list, eventDefs stays null, the retry loop is
		// skipped, and the parser ends up empty.
		if (evtXmlParser.getEventDefs() != null)
		{
			eventDefs = new LinkedList<EventDefinition>(evtXmlParser.getEventDefs());
		}
		eventParser = new EventParser();
		int i = 0;
		
		// Keep retrying until no further definitions can be registered, so that
		// definitions referring to event types defined later still get resolved
		while((eventDefs != null && !eventDefs.isEmpty())){
			
			int originalSizeOfEventDefs = eventDefs.size();
			// The loop goes over a copy, so definitions can be removed from eventDefs inside it
			// without a ConcurrentModificationException.
			List<EventDefinition> newEventDefinitions = new LinkedList<EventDefinition>(eventDefs);
			for(EventDefinition eventDefinition : newEventDefinitions){
				
				try{
					registerEventDefinition(eventDefinition);
					// registerEventDefinition also returns normally when the name is already
					// registered or a member type is unknown, so those definitions also leave the
					// list and are counted in i.
					eventDefs.remove(eventDefinition);
					i++;
				}catch (EventTypeNotFoundException e){
					if (logger.debugEnabled())
						logger.debug("Event type not found: ", e);
				}
			}
			// If a whole pass removes nothing, the remaining definitions depend on types that will
			// never appear, and stopping here prevents an endless loop. For example, if B comes
			// before A and B refers to A, pass one registers A and pass two registers B.
			if (originalSizeOfEventDefs == eventDefs.size()){
				logger.warn("EventParserInitializer.setupParser() - Some events failed to parse and hence will be unavailable");
				break;	
			}
		}
		
		// Remove the location event type from the parser
		EventType locationEventType = eventParser.getEventType("location");
		// getEventType gives null when no location type was registered, so the deregister call
		// runs only when there is one.
		if(locationEventType != null){
			eventParser.deregisterEventType(locationEventType);
		}
		// Remove any remaining location event definition from the XML parser's definitions
		if (eventDefs != null) {
			// Goes over the local leftovers but removes from the XML parser's own list, so the
			// loop never changes the collection it is iterating.
			for(EventDefinition e:eventDefs){
				if("location".equals(e.getFullyResolvedEventName())){
					evtXmlParser.getEventDefs().remove(e);
				}
			}
		}
		logger.debug("Number of events registered with parser: "+ i);
	}

	private void registerEventDefinition(EventDefinition eventDefinition) throws EventTypeNotFoundException {
		// If a type with this name is already registered, the definition is skipped, so the first
		// registration of a name is kept.
		if (eventParser.getEventType(eventDefinition.getFullyResolvedEventName()) != null)
			return;
		
		// The type is fully built before it is registered, so an abandoned definition never leaves
		// a half-built type in the parser.
		EventType newType = new EventType(eventDefinition.getFullyResolvedEventName());
		
		if(eventDefinition.members != null){
			for (EventField member : eventDefinition.members){
				// Only UnknownMemberTypeException is caught here. EventTypeNotFoundException from
				// getFieldType goes up to setupParser, so this definition can be retried in a
				// later pass.
				try{
					Field<?> field = null;
					// Simple types use the shared TYPE instances, while container types wrap new
					// instances around element types resolved by getFieldType.
					if (member.type.equals("string"))
						field = StringFieldType.TYPE.newField(member.name);
					else if (member.type.equals("integer"))
						field = IntegerFieldType.TYPE.newField(member.name);
					else if (member.type.equals("float"))
						field = FloatFieldType.TYPE.newField(member.name);
					else if (member.type.equals("decimal"))
						field = DecimalFieldType.TYPE.newField(member.name);
					else if (member.type.equals("boolean"))
						field = BooleanFieldType.TYPE.newField(member.name);
					else if (member.type.equals("location"))
						field = LocationFieldType.TYPE.newField(member.name);
					else if (member.type.equals("sequence"))
						field = new Field<>(member.name, new SequenceFieldType<>(getFieldType(eventParser, newType, member.item.type, member.item.eventPackage, member.item.eventName, member.item.key, member.item.item)));
					else if (member.type.equals("dictionary"))
						field = new Field<>(member.name, new DictionaryFieldType<>(getFieldType(eventParser, newType, member.key.type, member.key.eventPackage, member.key.eventName, member.key.key, member.key.item), 
					getFieldType(eventParser, newType, member.item.type, member.item.eventPackage, member.item.eventName, member.item.key, member.item.item)));
					else if (member.type.equals("event"))
						field = new Field<>(member.name, getFieldType(eventParser, newType, member.type, member.eventPackage, member.eventName, null, null));
					else if (member.type.equals("optional"))
						field = new Field<>(member.name, FieldTypes.optional(getFieldType(eventParser, newType, member.item.type, member.item.eventPackage, member.item.eventName, member.item.key, member.item.item)));
					else if (member.type.equals("any"))
						field = new AnyFieldType().newField(member.name);
					else if(member.type.equals("com.raldemex.Channel") || member.type.equals("Channel"))
						field= ChannelFieldType.TYPE.newField(member.name);
					else
						throw new UnknownMemberTypeException(eventDefinition.getFullyResolvedEventName()+" has a member of type '"+member.type+"' which is invalid for sending externally; ignoring the event type");

					newType.addField(field);
				}  catch(UnknownMemberTypeException e) {
					logger.warn(e.getMessage());
					// An unknown member type drops the whole event type: the method returns before
					// registration and only a warning is logged.
					return;
				}
			}
		}

		eventParser.registerEventType(newType);
		registeredEventTypes.put(newType.getName(), newType);
	}
	
	/**
	 * Turns a type name into a field type, recursing through item and key for nested containers,
	 * such as a sequence of dictionaries from string to integer.
	 */
	private static FieldType<?> getFieldType(EventParser parser, EventType newType, String type, String eventPackage, String eventName, EventField key, EventField item)
	throws EventTypeNotFoundException, UnknownMemberTypeException {
		if (type.equals("string"))
			return StringFieldType.TYPE;
		else if (type.equals("integer"))
			return IntegerFieldType.TYPE;
		else if (type.equals("float"))
			return FloatFieldType.TYPE;
		else if (type.equals("decimal"))
			return DecimalFieldType.TYPE;
		else if (type.equals("boolean"))
			return BooleanFieldType.TYPE;
		else if (type.equals("location"))
			return LocationFieldType.TYPE;
		else if (type.equals("sequence"))
			return new SequenceFieldType<>(getFieldType(parser, newType, item.type, item.eventPackage, item.eventName, item.key, item.item));
		else if (type.equals("dictionary"))
			return new DictionaryFieldType<>(getFieldType(parser, newType, key.type, key.eventPackage, key.eventName, key.key, key.item), 
			getFieldType(parser, newType, item.type, item.eventPackage, item.eventName, item.key, item.item));
		else if (type.equals("optional"))
			return FieldTypes.optional(getFieldType(parser, newType, item.type, item.eventPackage, item.eventName, item.key, item.item));
		else if (type.equals("event")) {
			String fqName = (eventPackage == null || eventPackage.length() == 0) ? eventName : eventPackage + "." + eventName;
			EventType eventType = null;
			// A reference to the event being built resolves to newType itself, which allows an event
			// type to refer to itself before it is registered.
			if (fqName.equals(newType.getName()))
				eventType = newType;
			else
				eventType = parser.getEventType(fqName);
			
			// A referenced event that is not registered yet throws EventTypeNotFoundException, so
			// the definition waits for a later pass instead of being dropped.
			if (eventType == null)
				throw new EventTypeNotFoundException(fqName);
			
			return eventType;
		}
		else if (type.equals("any"))
			return new AnyFieldType();
		else if(type.equals("com.raldemex.Channel") || type.equals("Channel"))
			return ChannelFieldType.TYPE;
		else
			throw new UnknownMemberTypeException(newType.getName()+" has a member of type '"+ type +"' which is invalid for sending externally; ignoring the event type");
	}
	
	/**
	 * Signals a member type that cannot be mapped; the event type is dropped for good.
	 */
	private static class UnknownMemberTypeException extends Exception{
		private static final long serialVersionUID = -5224294539055806971L;
		public UnknownMemberTypeException(String message) {
			super(message);
		}
	}
	
	/**
	 * Signals that a referenced event type is not registered yet; the definition stays pending for
	 * the next pass.
	 */
	private static class EventTypeNotFoundException extends Exception{
		private static final long serialVersionUID = -6787459472555892048L;
		
		public EventTypeNotFoundException(String eventType){
			super("Event type '"+eventType+"' not found");
		}
	}
}
