/*
 * Converts between XML text and DOM elements. Parsing trims the input, builds a namespace-aware
 * document with external entities and external DTD loading turned off, and returns the root
 * element. Serializing runs a stylesheet-free transformer over an element and returns its text
 * without an XML declaration.
 */
package com.raldemex.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLUtil {

	/**
	 * A null string fails at trim with NullPointerException, and malformed text throws
	 * SAXException from parse.
	 */
	public static Element convertStringToXMLElement(String xmlString)
			throws ParserConfigurationException, SAXException, IOException {

		// trim off whitespace
		xmlString = xmlString.trim();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// do not resolve external entities or DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// setFeature throws ParserConfigurationException when the installed parser lacks a
		// feature, so the method fails instead of parsing without it.
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource mappingSource = new InputSource(new StringReader(xmlString));

		Document document = builder.parse(mappingSource);
		return document.getDocumentElement();
	}

	public static String convertXMLElementToString(Element elem)
			throws TransformerException {
		StringWriter buffer = new StringWriter();
		Source source = new DOMSource(elem);
		Result result = new StreamResult(buffer);
		Properties properties = new Properties();

		properties.put("omit-xml-declaration", "yes");

		TransformerFactory factory = TransformerFactory.newInstance();
		// Without a stylesheet the transformer copies the element's tree unchanged, so only
		// serialization details can differ.
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperties(properties); 
		transformer.transform(source, result); // transform to xml from dom
												// source
		return buffer.toString();
	}
}
