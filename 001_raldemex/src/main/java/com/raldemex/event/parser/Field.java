/*
 * Pairs a field name with its type; EventType keys its field map by this name, and toString gives
 * for example "price:float".
 */
package com.raldemex.event.parser;

/**
 * Holds the name and type of an event field
 * @param <T> field type
 */
public class Field<T>
{
	private final String name;
	private final FieldType<T> type;

	@SuppressWarnings("javadoc")
	public Field(String name, FieldType<T> type)
	{
		this.name = name;
		this.type = type;
	}

	@SuppressWarnings("javadoc")
	public String getName()
	{
		return name;
	}

	@SuppressWarnings("javadoc")
	public FieldType<T> getType()
	{
		return type;
	}

	@Override
	public String toString()
	{
		return name + ":" + type;
	}
}
