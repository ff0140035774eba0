package com.raldemex.event.parser.util;

import java.util.List;

/**
 * A field of an event type as described in event-type XML: a member, or the
 * parameter, returns, key or item type nested inside one.
 */
public class EventField {
	public String name;
	public String type;
	public String eventName;
	public String eventPackage;
	public boolean wildcard;
	public List<EventField> parameter;
	public EventField returns;
	public EventField key;
	public EventField item;
}
