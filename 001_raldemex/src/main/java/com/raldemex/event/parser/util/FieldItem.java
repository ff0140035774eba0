package com.raldemex.event.parser.util;

import java.io.Serializable;
import java.util.List;

/**
 * Raldemex Event Field Item Class
 * This is class is meta data for Event parse task 
 */
public class FieldItem implements Serializable {
	
	public  String type;
	public  String eventPackage;
	public  FieldKey key;
	public  String eventName;
	public  FieldItem item;
	public  List<EventFieldMetaData> parameter;
	
}
