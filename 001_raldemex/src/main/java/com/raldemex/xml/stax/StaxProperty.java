package com.raldemex.xml.stax;

/**
 * A named property with a string value, as read from a prop element.
 */
public class StaxProperty extends StaxNamedObject
{
	private final String value;

	public StaxProperty(String name, String value)
	{
		super(name);
		this.value = value;
	}

	/**
	 * Returns the value of this property.
	 * 
	 * @return The value of this property.
	 */
	public String getValue()
	{
		return this.value;
	}
}
