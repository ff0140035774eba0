package com.raldemex.xml.stax;

import com.raldemex.util.ObjectPair;
import com.ctc.wstx.stax.WstxOutputFactory;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Helper class for writing Objects to an XML format.
 */
public class StaxWriterHelper
{
	private StaxWriterHelper() {}
	
	private static void writeMap(XMLStreamWriter writer, String name, Map<?,?> properties) throws XMLStreamException
	{
		writer.writeStartElement("map");
		writer.writeAttribute("name", name);
		if(properties != null) {
			for (Map.Entry<?, ?> e : properties.entrySet())
			{
				writer.writeCharacters("\n");
				
				writer.writeStartElement("prop");
				writer.writeAttribute("name", String.valueOf(e.getKey()));
				writer.writeCharacters(String.valueOf(e.getValue()));
				writer.writeEndElement();
			}
			writer.writeCharacters("\n");
		}
		writer.writeEndElement();
	}
	
	/**
	 * Serialize a Map to an XML Document byte array
	 * 
	 * @param name The value of the name attribute of the root map element.
	 * @param properties The Map of objects to be converted
	 * @return Byte array containing XML Document of supplied properties
	 * @throws XMLStreamException 
	 */
	public static byte[] writeMapDocument(String name, Map<?,?> properties) throws XMLStreamException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(properties == null ? 0 : properties.size() * 100);
		XMLStreamWriter xsw = getXMLOutputFactory().createXMLStreamWriter(baos);
		xsw.writeStartDocument();
		writeMap(xsw, name, properties);
		xsw.writeEndDocument();
		xsw.flush();
		xsw.close();
		return baos.toByteArray();
	}
	
	/**
	 * Write a single string property to a XML Element. 
	 * 
	 * @param rootElementName The value of the name attribute of the root map element.
	 * @param propertyName Property name.
	 * @param propertyValue The value that the property is to be set to
	 * @return Byte array containing XML Document of specified property
	 * @throws XMLStreamException The XMLStreamException exception encapsulates any exception during the serialization
	 */
	public static byte[] writeProperty(String rootElementName, String propertyName, String propertyValue) throws XMLStreamException
	{
		Properties props = new Properties();
		props.setProperty(propertyName, propertyValue);	
		
		return writeMapDocument(rootElementName, props);
	}
	
	/**
	 * Serialize a List of properties to XML item definitions in an XML writer.
	 * 
	 * @param writer The XML stream writer to use, to which items are written as XML.
	 * @param list The List of properties to write to the specified XMLStreamWriter
	 * @throws XMLStreamException 
	 */
	public static void writeList(XMLStreamWriter writer, List<ObjectPair<String,String>> list) throws XMLStreamException
	{
		if(list == null) return;
		for (ObjectPair<String,String> pair : list)
		{
			writer.writeCharacters("\n");
			
			writer.writeStartElement("item");
			writer.writeAttribute("name", String.valueOf(pair.object1));
			writer.writeCharacters(pair.object2);
			writer.writeEndElement();
		}
		writer.writeCharacters("\n");
	}
	
	/**
	 * Write a list of properties in an XML Document with the 
	 * specified list root element name.
	 * 
	 * @param rootElementName The root XML element. Note that this name is NOT validated to ensure it meets the XML requirements.
	 * @param list The list containing the items of which to write an XML document.
	 * @return A byte array containing the XML Document representation of the supplied list.
	 * @throws XMLStreamException 
	 */
	public static byte[] writeList(String rootElementName, List<ObjectPair<String,String>> list) throws XMLStreamException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(list.size() * 100);
		XMLStreamWriter xsw = getXMLOutputFactory().createXMLStreamWriter(baos);
		xsw.writeStartDocument();
		xsw.writeStartElement(rootElementName);
		writeList(xsw, list);
		xsw.writeEndElement();
		xsw.writeEndDocument();
		xsw.flush();
		xsw.close();
		return baos.toByteArray();
	}
	
	/**
	 * Get the Woodstox output factory used for writing.
	 * 
	 * @return The XMLOutputFactory.
	 */
	public static XMLOutputFactory getXMLOutputFactory()
	{
		return StaxWriterHelper.xmlOutputFactory;
	}

	private final static XMLOutputFactory xmlOutputFactory = new WstxOutputFactory();
}
