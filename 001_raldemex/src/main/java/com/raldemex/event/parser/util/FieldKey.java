package com.raldemex.event.parser.util;

import java.io.Serializable;

/**
 * Raldemex Field Key Class
 * This is class is meta data for Event parse task 
 */
public class FieldKey implements Serializable {

	/** serial version ID. */
	private static final long serialVersionUID = 1L;
	
	public  String type;
	public  String eventPackage;
	public  FieldKey key;
    public  String eventName;
	public  FieldItem item;
	
}
