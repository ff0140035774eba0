package com.raldemex.event.parser.util;

import java.util.List;

/**
 * This is metadata class for event field information.
 *
 */
public class EventFieldMetaData {

	public EventField item;
	public  String type;
	public  FieldKey key;
	public  List<EventFieldMetaData> parameter;
	public  List<EventFieldMetaData> returns;

}
