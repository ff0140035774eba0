package com.raldemex.event.parser.util;

import com.raldemex.event.parser.ParserRuntimeException;
import com.raldemex.util.ExceptionUtil;
import com.raldemex.util.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An utility class to construct an event definition from the xml specified.
 */
public class EventTypeXMLParser
{
	private static final Logger logger = Logger.getLogger(EventTypeXMLParser.class);

	private String eventTypeXML;
	List<EventDefinition> eventDefs = null;

	// truly internal use field list for ignored types
	private static final String[] ignoredTypeList = new String[] { "action", "context", "listener", "chunk", "stream" };

	private Set<String> ignoredTypeSet = new HashSet<String>(Arrays.asList(ignoredTypeList));

	public EventTypeXMLParser(String eventTypeXML, boolean keepLocationEvent, String... ignoreList)
	{
		this.eventTypeXML = eventTypeXML;
		if (ignoreList != null)
		{
			for (String s : ignoreList)
			{
				ignoredTypeSet.add(s);
			}
		}

		parseXML(keepLocationEvent);
	}

	public List<EventDefinition> getEventDefs()
	{
		return eventDefs;
	}

	/**
	 * Load the xml representation of the event field and create an 
	 * EventField object. The EventField can be of type "event",
	 * "sequence" or "dictionary". This is indicated by the "type" attribute.
	 * If the type of the EventField is an "event" then we need the fields 
	 * "eventPackage" and "eventName" to know that we can create the object 
	 * from the "EventDefinition" eventDefs, to which it refers. 
	 * 
	 * @param xmlReader	XMLStreamReader.  The reader is pointing to the opening tag 
	 * of the field element ("member", "parameter", "returns", "key" or "item").
	 * @return an EventField object
	 * 
	 * @throws XMLStreamException
	 */
	private EventField parseXMLEventField(XMLStreamReader xmlReader) throws XMLStreamException
	{
		EventField eventField = new EventField();
		EventField eventFieldChild = null;
		eventField.parameter = new ArrayList<EventField>();

		int attributeCount = xmlReader.getAttributeCount();
		String attrName = null;
		for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++)
		{
			attrName = xmlReader.getAttributeLocalName(attributeIndex);
			switch (attrName)
			{
			case "name" :
				eventField.name = xmlReader.getAttributeValue(attributeIndex);
				break;
			case "wildcard" :
				eventField.wildcard = Boolean.parseBoolean(xmlReader.getAttributeValue(attributeIndex));
				break;
			case "type" :
				eventField.type = xmlReader.getAttributeValue(attributeIndex);
				break;
			case "eventName" :
				eventField.eventName = xmlReader.getAttributeValue(attributeIndex);
				break;
			case "eventPackage" :
				eventField.eventPackage = xmlReader.getAttributeValue(attributeIndex);
				break;
			}
		}

		while (xmlReader.hasNext())
		{
			int next = xmlReader.next();
			switch (next)
			{
			case XMLStreamConstants.START_ELEMENT :
				if ("parameter".equals(xmlReader.getLocalName()))
				{
					eventFieldChild = parseXMLEventField(xmlReader);

					// need to add to the eventField.parameter list that is the property of the current event field
					eventField.parameter.add(eventFieldChild);
				}
				else if ("returns".equals(xmlReader.getLocalName()))
				{
					eventFieldChild = parseXMLEventField(xmlReader);
					eventField.returns = eventFieldChild;
				}
				else if ("key".equals(xmlReader.getLocalName()))
				{
					eventFieldChild = parseXMLEventField(xmlReader);
					eventField.key = eventFieldChild;
				}
				else if ("item".equals(xmlReader.getLocalName()))
				{
					eventFieldChild = parseXMLEventField(xmlReader);
					eventField.item = eventFieldChild;
				}
				else
				{
					logger.debug("Unknown element '" + xmlReader.getLocalName() + "' parsing event type at: "
							+ xmlReader.getLocation());
					// skip the unknown element up to its own end tag, so that end tag does not end this field
					for (int depth = 1; depth > 0 && xmlReader.hasNext();)
					{
						int skipped = xmlReader.next();
						if (skipped == XMLStreamConstants.START_ELEMENT) depth++;
						else if (skipped == XMLStreamConstants.END_ELEMENT) depth--;
					}
				}
				break;

			case XMLStreamConstants.END_ELEMENT :
				return eventField;
			}
		}

		return eventField;
	}

	/**
	 * Load the xml representation of the event definition and create an 
	 * EventDefinition object. This is indicated by an open and close 
	 * element called "event".
	 * 
	 * 
	 * @param xmlReader	XMLStreamReader.  The reader is pointing to the opening tag 
	 * "event".
	 * @return an EventDefinition object.
	 * 
	 * @throws XMLStreamException, ParserRuntimeException
	 */
	private EventDefinition parseXMLEventDefinition(XMLStreamReader xmlReader) throws XMLStreamException
	{

		EventDefinition eventDef = new EventDefinition();
		eventDef.members = new ArrayList<EventField>();

		int attributeCount = xmlReader.getAttributeCount();
		String attrName = null;
		for (int attributeIndex = 0; attributeIndex < attributeCount; attributeIndex++)
		{
			attrName = xmlReader.getAttributeLocalName(attributeIndex);
			switch (attrName)
			{
			case "name" :
				eventDef.name = xmlReader.getAttributeValue(attributeIndex);
				break;
			case "package" :
				eventDef.pack = xmlReader.getAttributeValue(attributeIndex);
				break;
			}
		}

		EventField eventFieldChild = null;
		while (xmlReader.hasNext())
		{
			int next = xmlReader.next();
			switch (next)
			{
			case XMLStreamConstants.START_ELEMENT :
				if ("member".equals(xmlReader.getLocalName()))
				{
					eventFieldChild = parseXMLEventField(xmlReader);
					eventDef.members.add(eventFieldChild);
				}
				else
				{
					throw new ParserRuntimeException("Unknown element '" + xmlReader.getLocalName()
							+ "' parsing event type at: " + xmlReader.getLocation());
				}
				break;

			case XMLStreamConstants.END_ELEMENT :
				return eventDef;
			}
		}

		return eventDef;
	}

	/**
	 * Load the xml representation of the event definitions and create a 
	 * list of EventDefinition objects. This is indicated by an open and close 
	 * element called "list". The list contains the EventDefinition objects
	 * indicated by their individual open and close elements.
	 * 
	 * 
	 * @param  strReader	StringReader.  
	 * @return a List of EventDefinition objects or null
	 * 
	 * @throws XMLStreamException, ParserRuntimeException
	 */
	private List<EventDefinition> parseXMLEventDefinitionList(StringReader strReader) throws XMLStreamException
	{
		List<EventDefinition> eventDefList = null;
		EventDefinition eventDef = null;
		XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
		xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(strReader);

		while (xmlReader.hasNext())
		{
			int next = xmlReader.next();
			switch (next)
			{
			case XMLStreamConstants.START_ELEMENT :
				if ("event".equals(xmlReader.getLocalName()))
				{
					eventDef = parseXMLEventDefinition(xmlReader);
					eventDefList.add(eventDef);
				}
				else if ("list".equals(xmlReader.getLocalName()))
				{
					eventDefList = new ArrayList<EventDefinition>();
				}
				else
				{
					throw new ParserRuntimeException("Unknown element '" + xmlReader.getLocalName()
							+ "' parsing event type at: " + xmlReader.getLocation());
				}
				break;
			case XMLStreamConstants.END_ELEMENT :
				if ("list".equals(xmlReader.getLocalName()))
				{
					return eventDefList;
				}
				break;
			}
		}

		return eventDefList;
	}

	/**
	* Parse the xml representation of the eventDefs. Add the result to an internal member event 
	* list called eventDefs.
	* 
	* @param keepLocation - if to keep location event
	* @throws ParserRuntimeException
	*/
	private void parseXML(boolean keepLocation) throws ParserRuntimeException
	{
		StringReader strReader = new StringReader("<list>" + eventTypeXML + "</list>");
		try
		{
			eventDefs = parseXMLEventDefinitionList(strReader);
		}
		catch (Exception e)
		{
			throw new ParserRuntimeException(
					"Failed to create event definition from the xml : " + ExceptionUtil.getMessageFromException(e), e);
		}
		removeIgnoredEvents(keepLocation);

	}

	/**
	 * Retrieve the event definition using its full name.
	 * @param packageName
	 * @param eventName
	 * @return the matching event definition, or null if there is none
	 */
	private EventDefinition getEventDef(String packageName, String eventName)
	{
		if (eventDefs == null)
			return null;
		for (EventDefinition event : eventDefs)
		{
			if (event.name.equals(eventName))
			{
				if ((packageName == null || packageName.length() == 0) && (event.pack == null || event.pack.length() == 0))
				{
					return event;
				}
				else if (packageName != null && event.pack != null && packageName.equals(event.pack))
				{
					return event;
				}
			}
		}
		return null;
	}

	/**
	 * Remove any event types that contain members of an ignored type (such as action,
	 * context, listener, chunk or stream) from the eventDefs 
	 * @param keepLocation - do not remove the location event definition if this 
	 * is true 
	 */
	private void removeIgnoredEvents(boolean keepLocation)
	{
		if (eventDefs == null)
			return;

		List<EventDefinition> toBeRemovedList = new ArrayList<EventDefinition>();
		// to record checked evt, so duplicate check can be used to prevent loop
		List<EventDefinition> checkedList = new ArrayList<EventDefinition>();

		// Since location event contains a dictionary of dictionary of dictionary...., it's time consuming to check whether it contains 
		// some of ignored types. So here trust that location event doesn't contain ignored types and mark it as already checked
		EventDefinition locationEvent = getEventDef(null, "location");
		if (locationEvent != null)
		{
			checkedList.add(locationEvent);
		}

		for (EventDefinition evt : eventDefs)
		{
			checkEvent(evt, toBeRemovedList, checkedList);
		}
		if (!keepLocation && locationEvent != null)
			this.eventDefs.remove(locationEvent);

		// remove all events in toBeRemovedList
		this.eventDefs.removeAll(toBeRemovedList);

	}

	/**
	 * Check the event, and add it into toBeRemoved list if it needs to be removed
	 * @param evt
	 * @param toBeRemovedList collects the events that need to be removed
	 * @param checkedList record checked events, prevent duplicate check
	 */
	private void checkEvent(EventDefinition evt, List<EventDefinition> toBeRemovedList,
			List<EventDefinition> checkedList)
	{
		if (evt == null)
			return;

		// if already checked, then stop it to prevent duplicated check (to skip a duplicated check, and thus prevent
		// infinite loop of recursive check), and the returned result will be based on what is collected in the 1st time checks.
		if (checkedList.contains(evt))
			return;

		checkedList.add(evt);

		List<EventField> memberFields = evt.members;
		if (memberFields != null)
		{
			for (EventField field : memberFields)
			{
				if (this.ignoredTypeSet.contains(field.type))
				{
					if (logger.debugEnabled())
					{
						logger.debug("EventContext.removeIgnoredEvents() - Removing evt = "
								+ ((evt.pack == null) ? "<no package>" : evt.pack) + "." + evt.name);
					}
					toBeRemovedList.add(evt);
					return;
				}
				else if (field.type.equals("event"))
				{
					EventDefinition subEvt = getEventDef(field.eventPackage, field.eventName);
					checkEvent(subEvt, toBeRemovedList, checkedList);
					if (toBeRemovedList.contains(subEvt))
					{
						if (logger.debugEnabled())
						{
							logger.debug("EventContext.removeIgnoredEvents() - Removing evt = "
									+ ((evt.pack == null) ? "<no package>" : evt.pack) + "." + evt.name
									+ ", due to its member is an action event");
						}
						toBeRemovedList.add(evt);
						return;
					}
				}

				// check member that is in a collection type of dictionary or sequence
				if (field.type.equals("dictionary") || field.type.equals("sequence"))
				{
					EventField item = field.item;
					if (isDictionaryOrSequenceToBeIgnored(item, toBeRemovedList, checkedList))
					{
						if (logger.debugEnabled())
						{
							logger.debug("EventContext.removeIgnoredEvents() - Removing evt = "
									+ ((evt.pack == null) ? "<no package>" : evt.pack) + "." + evt.name
									+ ", due to its member's item field is an action event");
						}
						toBeRemovedList.add(evt);
					}
				}
			}
		}

	}

	/**
	 * If the dictionary or sequence's item needs to be ignored. 
	 * @param item
	 * @param toBeRemovedList
	 * @param checkedList
	 * @return true if the item is, or refers to, an ignored type
	 */
	private boolean isDictionaryOrSequenceToBeIgnored(EventField item, List<EventDefinition> toBeRemovedList,
			List<EventDefinition> checkedList)
	{
		if (item == null)
			return false;
		else
		{
			// check item recursively as long as it's a dictionary or sequence type
			if (item.type.equals("event"))
			{
				String eventName = item.eventName;
				String eventPackage = item.eventPackage;
				EventDefinition subEvt = getEventDef(eventPackage, eventName);
				checkEvent(subEvt, toBeRemovedList, checkedList);
				if (toBeRemovedList.contains(subEvt))
					return true;
			}
			else if (this.ignoredTypeSet.contains(item.type))
			{
				return true;
			}
			else if (item.item != null)
			{
				return isDictionaryOrSequenceToBeIgnored(item.item, toBeRemovedList, checkedList);
			}
		}
		return false;
	}
}
