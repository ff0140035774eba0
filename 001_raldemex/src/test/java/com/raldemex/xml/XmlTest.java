/*
 * Round-trips map, property and list documents through the StAX writer and reader helpers, and
 * checks how BaseDecoder flattens XML into path-keyed strings. The writers return bytes, reader
 * turns them into a stream positioned on the root element, and the parse helpers build StaxMap and
 * StaxList trees from that stream.
 */
package com.raldemex.xml;

import static org.junit.Assert.*;

import com.raldemex.util.Logger;
import com.raldemex.util.ObjectPair;
import com.raldemex.xml.codec.BaseDecoder;
import com.raldemex.xml.stax.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.junit.Test;

public class XmlTest {

	/**
	 * nextTag skips the prolog so the helpers start on the root start element.
	 */
	private static XMLStreamReader reader(byte[] xml) throws XMLStreamException {
		XMLStreamReader r = XMLInputFactory.newInstance().createXMLStreamReader(new ByteArrayInputStream(xml));
		r.nextTag();
		return r;
	}

	@Test
	public void writesAndReadsMapListAndPropDocuments() throws Exception {
		Map<String, String> props = new LinkedHashMap<>();
		// The less-than sign has to be escaped on writing and restored on reading. The empty value
		// has to come back as an empty string for the map comparison to pass.
		props.put("a", "1 < 2");
		props.put("b", "");
		StaxMap map = StaxReaderHelper.parseMap(reader(StaxWriterHelper.writeMapDocument("cfg", props)));
		assertEquals("cfg", map.getName());
		assertEquals(props, map.getPropertyMap());
		assertEquals("1 < 2", map.getProperty("a").getValue());

		assertEquals("v", StaxReaderHelper.readProperty(reader(StaxWriterHelper.writeProperty("root", "k", "v")), "k"));

		List<ObjectPair<String, String>> items = new ArrayList<>();
		ObjectPair<String, String> item = new ObjectPair<>();
		item.object1 = "first";
		item.object2 = "x";
		items.add(item);
		String listXml = new String(StaxWriterHelper.writeList("things", items), "UTF-8");
		// Each item sits on its own line, with object1 as the name attribute and object2 as the
		// text.
		assertTrue(listXml, listXml.contains("<things>\n<item name=\"first\">x</item>\n</things>"));

		StaxMap nested = StaxReaderHelper.parseMap(reader(("<map name=\"m\"><list name=\"l\"><prop name=\"p\">1</prop>"
				+ "<map name=\"inner\"><prop name=\"q\">2</prop></map></list></map>").getBytes("UTF-8")));
		StaxList list = nested.getList("l");
		assertEquals(2, list.size());
		assertEquals("1", list.getProperty(0).getValue());
		assertEquals("2", list.getMap(1).getPropValue("q"));
		// Index 1 holds a map, so reading it as a property is rejected.
		assertThrows(XMLStreamException.class, () -> list.getProperty(1));
		// A second prop with the same name in one map is rejected instead of overwriting the
		// first.
		assertThrows(XMLStreamException.class, () -> StaxReaderHelper.parseMap(reader(
				"<map name=\"m\"><prop name=\"p\">1</prop><prop name=\"p\">2</prop></map>".getBytes("UTF-8"))));
	}

	@Test
	public void flattensXmlIntoKeyValueMap() throws Exception {
		// Listing this path gathers the texts of repeated item elements into one JSON array
		// string.
		List<String> sequences = new ArrayList<>(List.of("root/item/text()"));
		BaseDecoder decoder = new BaseDecoder(Logger.getLogger(XmlTest.class), false, true, true, false, new HashSet<>(), sequences,
				new HashMap<>(), new HashMap<>(), new HashSet<>(), new ArrayList<>(), false, false);
		Map<String, String> map = new TreeMap<>();
		// The input mixes an attribute, repeated elements, whitespace-padded text and a CDATA
		// section, each checked below.
		decoder.decode("<root a=\"1\"><item>x</item><item>y</item><n> t </n><![CDATA[c]]></root>", map, "");
		assertEquals("1", map.get("root/@a"));
		// Surrounding whitespace is trimmed from text.
		assertEquals("t", map.get("root/n/text()"));
		assertEquals("c", map.get("root/CDATA()"));
		assertEquals("[\"x\",\"y\"]", map.get("root/item/text()"));
		// The second item also gets its own indexed key, item[2].
		assertTrue(map.containsKey("root/item[2]/"));
		Map<String, String> afterDoctype = new TreeMap<>();
		// A DOCTYPE ahead of the root is passed over.
		decoder.decode("<!DOCTYPE root><root><n>t</n></root>", afterDoctype, "");
		assertEquals("t", afterDoctype.get("root/n/text()"));
		// A non-string input and unbalanced tags both fail with XMLStreamException.
		assertThrows(XMLStreamException.class, () -> decoder.decode(42, map, ""));
		assertThrows(XMLStreamException.class, () -> decoder.decode("<root><unclosed></root>", new HashMap<>(), ""));
	}
}
