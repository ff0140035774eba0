package com.raldemex.xml.stax;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * A STAX (streaming XML parser) helper class that can be used to simplify
 * reading data from a stream that contains data that complies with a simple
 * XML schema such as the following:
 * 
 * <pre>
 * &lt;map name="foo"&gt;
 * 
 *     &lt;prop name="x"&gt;6&lt;/prop&gt;
 *     &lt;prop name="y"&gt;Hello world!&lt;/prop&gt;
 *    
 *     &lt;list name="z"&gt;
 *         &lt;prop name="z1"&gt;complex&lt;/prop&gt;
 *         &lt;prop name="z2"&gt;structure&lt;/prop&gt;
 *         &lt;prop name="z3"&gt;goes here&lt;/prop&gt;
 *     &lt;/list&gt;
 * &lt;/map&gt;
 * </pre>
 */
public class StaxReaderHelper
{
	protected StaxReaderHelper() {}
	
	/**
	 * Get the singleton instance.
	 * 
	 * @return The singleton instance.
	 */
	public synchronized static StaxReaderHelper getInstance()
	{
		if (instance == null)
			instance = new StaxReaderHelper();
		return instance;
	}
	
	private static StaxReaderHelper instance = null;
	/**
	 * Parse the XML stream and return the data structure.  The stream should
	 * be positioned so that retrieving the next element will normally find
	 * a start of element.  The finish method will leave the stream at the 
	 * close tag of the list, map or property.
	 * @param reader The XMLStreamReader.
	 * @return The NamedObject which may be a StaxProperty or a StaxList or a StaxMap.
	 * @throws XMLStreamException 
	 */
	public static StaxNamedObject parse(XMLStreamReader reader) throws XMLStreamException
	{
		while (reader.hasNext() && 
			   (reader.getEventType() != -1) && 
			   !reader.isStartElement())
		{
			reader.next();
		}

		reader.require(XMLStreamReader.START_ELEMENT, null, null);
		String name = reader.getLocalName();

		// decide based on the name of the element
		if ("prop".equals(name))
			return parseProperty(reader);
		if ("map".equals(name))
			return parseMap(reader);
		if ("list".equals(name))
			return parseList(reader);

		throw new XMLStreamException("Unexpected element type \"" + name + "\"");
	}

	/**
	 * Parse a StaxProperty from the XML stream, returning the deserialized
	 * object.  The stream should be at the next usable element when this method
	 * is called.  On return from this method, the stream will have been positioned
	 * at the next END_ELEMENT event where the element name is prop.  This node must
	 * have a name attribute and must not contain any child elements.
	 * 
	 * @param reader The XMLStreamReader representing input document.
	 * @return The StaxProperty representing and object of type StaxProperty.
	 * @throws XMLStreamException 
	 */
	public static StaxProperty parseProperty(XMLStreamReader reader) throws XMLStreamException
	{
		while (reader.hasNext() && (reader.getEventType() != -1) && !reader.isStartElement())
			reader.next();

		reader.require(XMLStreamReader.START_ELEMENT, null, "prop");

		String name = null;
		StringBuilder value = new StringBuilder();

		// get the name of the property
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			if ("name".equals(reader.getAttributeLocalName(i)))
				name = reader.getAttributeValue(i);
		}

		if (name == null)
			throw new XMLStreamException("prop elements must have a \"name\" attribute");

		if (reader.hasNext())
			reader.next(); // skip over prop element

		while (reader.hasNext() && (reader.getEventType() != -1) && !reader.isEndElement())
		{
			if (reader.isStartElement())
				throw new XMLStreamException("Element must not contain nested elements such as <" +
						reader.getLocalName() + ">");

			if (reader.getEventType() == XMLEvent.CHARACTERS ||
					reader.getEventType() == XMLEvent.CDATA	||
					reader.getEventType() == XMLEvent.SPACE ||
					reader.getEventType() == XMLEvent.ENTITY_REFERENCE)
				value.append(reader.getText());

			reader.next();
		}

		// May have got next() here, so don't skip over the element end
		return new StaxProperty(name, value.toString());
	}

	/**
	 * Parse a StaxMap from the XML stream, returning the deserialized
	 * object.  The stream should be at the next usable element when this method
	 * is called.  On return from this method, the stream will have been positioned
	 * at the next END_ELEMENT event where the element name is map.
	 * 
	 * If the input defines more than one child with the same name, an 
	 * exception will be thrown.
	 * 
	 * @param reader The XMLStreamReader representing input document.
	 * @return The StaxMap representing and object of type StaxMap.
	 * @throws XMLStreamException If StaxMap has non-unique key or unexpected element.
	 */
	public static StaxMap parseMap(XMLStreamReader reader) throws XMLStreamException
	{
		while (reader.hasNext() && 
				(reader.getEventType() != -1) && 
				!reader.isStartElement())
		{
			reader.next();
		}

		reader.require(XMLStreamReader.START_ELEMENT, null, "map");

		// get the name of this map
		String name = null;
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			if ("name".equals(reader.getAttributeLocalName(i)))
				name = reader.getAttributeValue(i);
		}

		if (name == null)
			throw new XMLStreamException("map elements must have a \"name\" attribute");

		StaxMap result = new StaxMap(name);

		if (reader.hasNext())
			reader.next(); // skip over map element

		while (reader.hasNext() && (reader.getEventType() != -1) && !reader.isEndElement())
		{
			if (reader.isStartElement())
			{
				StaxNamedObject child = parse(reader);
				result.insertChild(child);
			}
			else if (reader.getEventType() != XMLEvent.COMMENT &&
					reader.getEventType() != XMLEvent.END_DOCUMENT &&
					reader.getEventType() != XMLEvent.SPACE &&
					!reader.isWhiteSpace())
			{
				throw new XMLStreamException("Unexpected element \"" + reader.getText() + "\"", reader.getLocation());
			}

			if (reader.hasNext())
				reader.next();
		}

		reader.require(XMLStreamReader.END_ELEMENT, null, "map");

		return result;
	}

	/**
	 * Parse a StaxList from the XML stream, returning the deserialized
	 * object.  The stream should be at the next usable element when this method
	 * is called.  On return from this method, the stream will have been positioned
	 * at the next END_ELEMENT event where the element name is list.
	 * 
	 * @param reader The XMLStreamReader representing input document.
	 * @return The StaxList representing and object of type StaxList.
	 * @throws XMLStreamException If unexpected element.
	 */
	public static StaxList parseList(XMLStreamReader reader) throws XMLStreamException
	{
		while (reader.hasNext() && 
				(reader.getEventType() != -1) && 
				!reader.isStartElement())
		{
			reader.next();
		}

		reader.require(XMLStreamReader.START_ELEMENT, null, "list");

		// get the name of this list
		String name = null;
		for (int i = 0; i < reader.getAttributeCount(); i++)
		{
			if ("name".equals(reader.getAttributeLocalName(i)))
				name = reader.getAttributeValue(i);
		}

		if (name == null)
			throw new XMLStreamException("list elements must have a \"name\" attribute");

		StaxList result = new StaxList(name);

		if (reader.hasNext())
			reader.next(); // skip over list element

		while (reader.hasNext() && (reader.getEventType() != -1) && !reader.isEndElement())
		{
			if (reader.isStartElement())
			{
				StaxNamedObject child = parse(reader);
				result.appendChild(child);
			}
			else if (reader.getEventType() == XMLEvent.COMMENT ||
					reader.getEventType() == XMLEvent.END_DOCUMENT ||
					reader.getEventType() == XMLEvent.SPACE ||
					reader.isWhiteSpace())
			{
				// skip these
			}
			else
			{
				throw new XMLStreamException("Unexpected element \"" + reader.getText() + "\"", reader.getLocation());
			}

			if (reader.hasNext())
				reader.next();
		}

		reader.require(XMLStreamReader.END_ELEMENT, null, "list");

		return result;
	}

	/**
	 * Read a property element with the specified name.
	 * 
	 * @param reader The XMLStreamReader representing input document.
	 * @param name The name of the property to read.
	 * @return The string value of the property.
	 * @throws XMLStreamException 
	 */
	public static String readProperty(XMLStreamReader reader, String name) throws XMLStreamException
	{
		StaxMap root = parseMap(reader);
		StaxProperty prop = root.getProperty(name);
		return prop.getValue();
	}
}
