/*
 * Holds an event's name, package and members; the full name is package.name, or just name when the
 * package is null or empty.
 */
package com.raldemex.event.parser.util;

import java.util.List;

public class EventDefinition {
	public String name;
	public String pack;
	public List<EventField> members = null;
	
	public String getFullyResolvedEventName(){
		return pack == null || pack.length() == 0 ? name : pack + "." + name;
	}
}
