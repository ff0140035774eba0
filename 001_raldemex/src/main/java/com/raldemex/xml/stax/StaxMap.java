package com.raldemex.xml.stax;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a map in an XML file.
 */
public final class StaxMap extends StaxNamedObject
{
	private Map<String,StaxNamedObject> properties = new HashMap<String,StaxNamedObject>();

	/**
	 * Create new map with the specified name.
	 * 
	 * @param name The name of this map.
	 */
	public StaxMap(String name)
	{
		super(name);
	}

	/**
	 * Obtain the property with the specified name.
	 * 
	 * @param name The name of the desired property.
	 * @return The property with the specified name.
	 * @throws XMLStreamException 
	 */
	public StaxProperty getProperty(String name) throws XMLStreamException
	{
		StaxNamedObject result = this.properties.get(name);
		if (result == null || !(result instanceof StaxProperty))
			throw new XMLStreamException("No property named \"" + name + "\"");
		return (StaxProperty)result;
	}

	/**
	 * Obtain the value of the property with the specified name.
	 * 
	 * @param name The name of the desired property.
	 * @return The value of the property with the specified name.
	 * @throws XMLStreamException 
	 */
	public String getPropValue(String name) throws XMLStreamException
	{
		return getProperty(name).getValue();
	}

	/**
	 * Get key,value property pairs as a map. 
	 * 
	 * Does not include lists or maps. 
	 */
	public Map<String, String> getPropertyMap()
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (StaxNamedObject namedObject : this.properties.values()) {
			if (namedObject instanceof StaxProperty)
				ret.put(((StaxProperty) namedObject).getName(), ((StaxProperty) namedObject).getValue());
		}
		return ret;
	}
	
	/**
	 * Obtain the list with the specified name held by this map.
	 * 
	 * @param name The name of the desired list.
	 * @return The list with the specified name.
	 * @throws XMLStreamException 
	 */
	public StaxList getList(String name) throws XMLStreamException
	{
		return getList(name, false);
	}

	/**
	 * Obtain the list with the specified name held by this map.
	 * 
	 * @param name The name of the desired list.
	 * @param allowMissingKey If true, will return an empty StaxList instead of throwing, if the key is missing
	 * @return The list with the specified name.
	 * @throws XMLStreamException 
	 */
	public StaxList getList(String name, boolean allowMissingKey) throws XMLStreamException
	{
		StaxNamedObject result = this.properties.get(name);
		if (result == null && allowMissingKey) return new StaxList(name);
		if (result == null || !(result instanceof StaxList))
			throw new XMLStreamException("No list named \"" + name + "\"");
		return (StaxList)result;
	}

	/**
	 * Obtain the map with the specified name held by this map.
	 * 
	 * @param name The name of the desired map.
	 * @return The map with the specified name.
	 * @throws XMLStreamException 
	 */
	public StaxMap getMap(String name) throws XMLStreamException
	{
		return getMap(name, false);
	}

	/**
	 * Obtain the map with the specified name held by this map.
	 * 
	 * @param name The name of the desired map.
	 * @param allowMissingKey If true, will return an empty StaxMap instead of throwing, if the key is missing
	 * @return The map with the specified name.
	 * @throws XMLStreamException 
	 */
	public StaxMap getMap(String name, boolean allowMissingKey) throws XMLStreamException
	{
		StaxNamedObject result = this.properties.get(name);
		if (result == null && allowMissingKey) return new StaxMap(name);
		if (result == null || !(result instanceof StaxMap))
			throw new XMLStreamException("No map named \"" + name + "\"");
		return (StaxMap)result;
	}

	/**
	 * Inserts a child into this map. A map has unique keys, so an
	 * exception is thrown if an object already exists in this map with
	 * the same name as the one being inserted.
	 * 
	 * @param child The name-value pair to insert into this map
	 * @throws XMLStreamException If StaxMap has non-unique key.
	 */
	void insertChild(StaxNamedObject child) throws XMLStreamException
	{
		if (this.properties.containsKey(child.getName()))
			throw new XMLStreamException("Map has non-unique key \"" + child.getName() + "\"");

		this.properties.put(child.getName(), child);
	}
	
	public boolean containsKey(String name)
	{
		return this.properties.containsKey(name);
	}
}
