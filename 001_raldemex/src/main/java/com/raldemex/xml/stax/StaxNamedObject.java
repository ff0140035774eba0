package com.raldemex.xml.stax;

/**
 * Base class representing a named object in XML, such as a property
 * list, map, or individual property.
 */
public abstract class StaxNamedObject
{
	private String name;

	StaxNamedObject(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the name of this object.
	 * 
	 * @return The name of this object.
	 */
	public String getName()
	{
		return this.name;
	}
}
