package com.raldemex.xml.stax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.xml.stream.XMLStreamException;

/**
 * Class representing a list in XML.
 */
public final class StaxList extends StaxNamedObject implements Iterable<StaxNamedObject>
{
	private List<StaxNamedObject> items = new ArrayList<StaxNamedObject>();
	
	/**
	 * Create new list with the specified name.
	 * 
	 * @param name The name of this list.
	 */
	public StaxList(String name)
	{
		super(name);
	}

	/**
	 * Appends a child StaxNamedObject.
	 * 
	 * @param child The child object to add, which must be added in the correct order.
	 */
	void appendChild(StaxNamedObject child)
	{
		this.items.add(child);
	}

	/**
	 * Returns the number of elements in this list.
	 * 
	 * @return The number of elements in this list.
	 */
	public int size()
	{
		return this.items.size();
	}

	/**
	 * Return the element at the specified position
	 * as a StaxProperty.
	 * 
	 * @param i The index of the element.
	 * @return The element at the specified position.
	 * @throws XMLStreamException 
	 */
	public StaxProperty getProperty(int i) throws XMLStreamException
	{
		StaxNamedObject r = this.items.get(i);
		if (!(r instanceof StaxProperty))
			throw new XMLStreamException("Element " + i + " is not a property");

		return (StaxProperty)r;
	}

	/**
	 * Return the element at the specified position
	 * as a StaxMap.
	 * 
	 * @param i The index of the element.
	 * @return The element at the specified position.
	 * @throws XMLStreamException 
	 */
	public StaxMap getMap(int i) throws XMLStreamException
	{
		StaxNamedObject r = this.items.get(i);
		if (!(r instanceof StaxMap))
			throw new XMLStreamException("Element " + i + " is not a map");

		return (StaxMap)r;
	}
	
	/**
	 * Returns a ListIterator to iterate in either direction through the elements of this list.
	 * @return The ListIterator
	 */
	public ListIterator<StaxNamedObject> getIterator()
	{
		return this.items.listIterator();
	}

	/**
	 * Returns an Iterator to iterate through the elements of this list, in the order they are in.
	 */
	public Iterator<StaxNamedObject> iterator()
	{
		return this.items.iterator();
	}
}
