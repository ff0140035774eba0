/*
 * Exercises the event layer end to end: EventParser on hand-built types, EventParserInitializer on
 * event-type XML, EventReader on an events file, and formatting of values and events back to text.
 * Each test builds its own parser or reader. The only shared state is the default locale, which
 * the location test restores.
 */
package com.raldemex.event;

import static org.junit.Assert.*;

import com.raldemex.event.parser.*;
import com.raldemex.event.parser.util.EventParserInitializer;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

public class EventTest {

	private static EventParser tickParser() {
		// Node is created empty and given its fields afterwards, so that its next field can be a
		// sequence of Node itself.
		EventType node = new EventType("Node");
		node.addField("v", FieldTypes.INTEGER);
		node.addField("next", FieldTypes.sequence(node));
		// Fields are listed in the order the event strings give their values: string, float,
		// sequence, dictionary, optional and any.
		EventType tick = new EventType("com.acme.Tick", FieldTypes.STRING.newField("sym"), FieldTypes.FLOAT.newField("price"),
				FieldTypes.sequence(FieldTypes.INTEGER).newField("vols"), FieldTypes.dictionary(FieldTypes.STRING, FieldTypes.BOOLEAN).newField("flags"),
				FieldTypes.optional(FieldTypes.INTEGER).newField("opt"), new AnyFieldType().newField("x"));
		return new EventParser(tick, node);
	}

	@Test
	public void parsesFieldsAnyAndBackReferences() {
		EventParser parser = tickParser();
		Event e = parser.parse("com.acme.Tick(\"IBM\",101.5,[1,2],{\"k\":true},optional(3),any(integer,5))");
		assertEquals("com.acme.Tick", e.getName());
		assertEquals("IBM", e.getField("sym"));
		assertEquals(101.5, (Double) e.getField("price"), 0);
		// Integers come back as Long, so the expected list uses 1L and 2L.
		assertEquals(Arrays.asList(1L, 2L), e.getField("vols"));
		assertEquals(Boolean.TRUE, ((Map<?, ?>) e.getField("flags")).get("k"));
		assertEquals(5L, ((AnyFieldValue) e.getField("x")).getValue());

		// @0 refers to the first event in the string, the root, so the nested Node's list must
		// hold that very object.
		Event root = parser.parse("Node(1,[Node(2,[@0])])");
		Event child = (Event) ((List<?>) root.getField("next")).get(0);
		assertSame(root, ((List<?>) child.getField("next")).get(0));
	}

	@Test
	public void anyBackReferenceMayFollowSpaceAfterComma() {
		// Runs once with and once without a space between the comma and @0.
		for (String space : new String[] {"", " "}) {
			Event outer = tickParser().parse("com.acme.Tick(\"a\",1.0,[],{},optional(),any(com.acme.Tick,"
					+ "com.acme.Tick(\"b\",2.0,[],{},optional(),any(com.acme.Tick," + space + "@0))))");
			Event inner = (Event) ((AnyFieldValue) outer.getField("x")).getValue();
			assertSame(outer, ((AnyFieldValue) inner.getField("x")).getValue());
		}
	}

	@Test
	public void malformedEventStringsAreRejected() {
		EventParser parser = tickParser();
		// Rejected in turn: too few fields, a string where a float belongs, a back reference to an
		// event that does not exist, and an unregistered type.
		assertThrows(ParserRuntimeException.class, () -> parser.parse("com.acme.Tick(\"IBM\",101.5)"));
		assertThrows(ParserRuntimeException.class, () -> parser.parse("com.acme.Tick(\"IBM\",\"x\",[],{},optional(),any())"));
		assertThrows(ParserRuntimeException.class, () -> parser.parse("Node(1,[@5])"));
		assertThrows(ParserRuntimeException.class, () -> parser.parse("Unknown(1)"));
	}

	/**
	 * Four types. Outer holds an Inner and a sequence of strings, and one of its members carries a
	 * doc element. WithAction has an action member, and HoldsAction embeds WithAction.
	 */
	private static final String XML = "<event name=\"Outer\" package=\"p\"><member name=\"inner\" type=\"event\" eventPackage=\"p\" eventName=\"Inner\"><doc>x</doc></member>"
			+ "<member name=\"names\" type=\"sequence\"><item type=\"string\"/></member></event>"
			+ "<event name=\"Inner\" package=\"p\"><member name=\"n\" type=\"integer\"/></event>"
			+ "<event name=\"WithAction\" package=\"p\"><member name=\"a\" type=\"action\"/></event>"
			+ "<event name=\"HoldsAction\" package=\"p\"><member name=\"w\" type=\"event\" eventPackage=\"p\" eventName=\"WithAction\"/></event>";

	@Test
	public void buildsParserFromEventTypeXml() {
		EventParserInitializer init = new EventParserInitializer(XML);
		// Only Outer and Inner are kept: both the type with an action member and the type that
		// holds it are left out of the parser.
		assertEquals(2, init.getEventTypes().size());
		assertNull(init.getParser().getEventType("p.WithAction"));
		assertNull(init.getParser().getEventType("p.HoldsAction"));
		Event e = init.getParser().parse("p.Outer(p.Inner(7),[\"a\"])");
		assertEquals(7L, ((Event) e.getField("inner")).getField("n"));
		assertThrows(ParserRuntimeException.class, () -> new EventParserInitializer("<event name=\"X\"><bogus/></event>"));
	}

	@Test
	public void readsEventsFileWithBatchesCommentsAndChannels() {
		// Comment lines are skipped and BATCH lines start a timed batch. A quoted, escaped channel
		// name may come before an event, followed by a comma.
		String file = "# comment\nA(1)\nBATCH 10\nB(2)\n# inside\n\"ch\\\"1\", C(3)\nBATCH 20\nD(4)\n";
		EventReader reader = new EventReader(new BufferedReader(new StringReader(file)), "dflt");
		Long[] time = new Long[1];
		Boolean[] finished = new Boolean[1];

		Vector<Event> first = reader.getNextEvents(time, finished);
		assertEquals("A(1)", first.get(0).getText());
		// Events before the first BATCH line come back with no time.
		assertNull(time[0]);

		Vector<Event> batch = reader.getNextEvents(time, finished);
		assertEquals(Long.valueOf(10), time[0]);
		assertEquals(2, batch.size());
		assertEquals("dflt", batch.get(0).getChannel());
		assertEquals("ch\"1", batch.get(1).getChannel());
		assertEquals("C(3)", batch.get(1).getText());

		Vector<Event> last = reader.getNextEvents(time, finished);
		assertEquals(Long.valueOf(20), time[0]);
		assertEquals("D(4)", last.get(0).getText());
		// Once the input is used up, an empty batch comes back and finished is set.
		assertTrue(reader.getNextEvents(time, finished).isEmpty());
		assertTrue(finished[0]);
	}

	@Test
	public void formatsValuesAndEventsBackToText() {
		// After Java unescaping, the event string holds backslash, quote, newline and tab escapes,
		// which must survive a parse and format round trip unchanged.
		String text = "com.acme.Tick(\"a\\\\b\\\"c\\nd\\te\",1.5,[1],{\"k\":false},optional(),any(integer,5))";
		Event e = tickParser().parse(text);
		assertEquals("a\\b\"c\nd\te", e.getField("sym"));
		assertEquals(text, e.getText());
		assertEquals("\"x\\ty\"", FieldTypes.STRING.format("x\ty"));
		assertEquals("[1,2]", FieldTypes.sequence(FieldTypes.INTEGER).format(Arrays.asList(1L, 2L)));
		assertThrows(ParserRuntimeException.class, () -> FieldTypes.STRING.parse("\"bad\\q\""));
	}

	@Test
	public void locationFormatsToTextThatParsesBackInAnyLocale() {
		Locale saved = Locale.getDefault();
		try {
			// The German locale writes decimals with a comma, so the exact text check shows that
			// formatting ignores the default locale; -2 also prints without a fraction.
			for (Locale locale : new Locale[] {saved, Locale.GERMANY}) {
				Locale.setDefault(locale);
				String text = FieldTypes.LOCATION.format(new LocationType(1500.25, -2, 0.0625, 4));
				assertEquals("(1500.25,-2,0.0625,4)", text);
				LocationType back = FieldTypes.LOCATION.parse(text);
				assertArrayEquals(new double[] {1500.25, -2, 0.0625, 4}, new double[] {back.getX1(), back.getY1(), back.getX2(), back.getY2()}, 0);
			}
		} finally {
			// Restored in finally because the default locale is shared by the whole JVM.
			Locale.setDefault(saved);
		}
	}
}
