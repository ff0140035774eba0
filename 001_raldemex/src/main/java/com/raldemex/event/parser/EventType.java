/*
 * Defines a named event type whose fields are kept in the order they were added, and converts
 * events to and from text of the form Name(v1,v2). Parsing walks the fields in that order: each
 * field's type cuts its own token from the rest of the string and parses it. A shared list of
 * parsed objects lets "@n" refer back to an event already read. Formatting follows the same order,
 * and when the type graph can contain cycles it writes a repeated object as "@index". Adding a
 * field clears the completed flag, so the next parse or format reruns the cycle check.
 */
package com.raldemex.event.parser;

import com.raldemex.event.Event;
import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;

/**
 * Represents constructor for an event type.
 * 
 */
public class EventType extends FieldType<Event>
{
	// event name
	private final String name;
	// maps field name to the associated field
	private final LinkedHashMap<String, Field<?>> fieldMap = new LinkedHashMap<String, Field<?>>();

	/**
	 * 
	 * @param name event name
	 * @param fields list of fields; each field must have a distinct name
	 */
	public EventType(String name, Field<?> ... fields)
	{
		// Passes false for cycles because the real flag can only be worked out once all fields are
		// known, which setCanContainCyclesRec does later.
		super(name, Event.class, false);
		this.name = name;
		// A null varargs array gives a type with no fields; put returns the earlier field when a
		// name repeats, and that is how duplicates are detected.
		if (fields != null)
			for (int i = 0; i < fields.length; i++)
				if (fieldMap.put(fields[i].getName(), fields[i]) != null)
					throw new ParserRuntimeException("Invalid event type definition for \"" + name + "\" - contains duplicate event field \"" + fields[i].getName() +"\"");
	}

	/**
	 * The nodes map is shared by the whole walk, so each reachable type is marked complete and
	 * gets its flag once. Its own flag comes from a separate DFS, and then the walk moves into
	 * every field type so nested types are flagged too.
	 */
	@Override
	protected void setCanContainCyclesRec(IdentityHashMap<Object, Object> nodes) {
		completedDefinition = true;
		if (nodes.containsKey(this))
			return;
		nodes.put(this, true);
		
		// A fresh map is needed here because dfsVisit treats its map as the current path, not as
		// the set of types already visited.
		setCanContainCycles(dfsVisit(new IdentityHashMap<Object, Object>()));
		Iterator<Entry<String, Field<?>>> iter = fieldMap.entrySet().iterator();
		while (iter.hasNext()) {
			FieldType<?> type = iter.next().getValue().getType();
			if (type != null)
				type.setCanContainCyclesRec(nodes);
		}
	}
	
	/**
	 * The map holds the types on the current path, so meeting this type again means a field leads
	 * back to it. Removing it on exit lets sibling fields share a type: if A has two fields of
	 * type B and B has no event fields, the result is false. If B had a field of type A, the
	 * result would be true.
	 */
	@Override
	protected boolean dfsVisit(IdentityHashMap<Object, Object> nodes) {
		if (nodes.containsKey(this))
			return true;
		nodes.put(this, true);
		Iterator<Entry<String, Field<?>>> iter = fieldMap.entrySet().iterator();
		while (iter.hasNext()) {
			FieldType<?> type = iter.next().getValue().getType();
			if (type != null && type.dfsVisit(nodes))
				return true;
		}
		nodes.remove(this);
		return false;
	}

	/** Adds a field to the event definition; must have distinct name */ 
	public void addField(Field<?> field) {
		// The check comes before any change, so a duplicate name leaves the definition as it was.
		if (fieldMap.containsKey(field.getName()))
			throw new ParserRuntimeException("Invalid event type definition for \"" + name + "\" - cannot add duplicate event field \"" + field.getName() +"\"");
		// The new field may close a cycle, so the cycle flags must be worked out again on next
		// use.
		completedDefinition = false;
		fieldMap.put(field.getName(), field);
	}

	/** Adds a field to the event definition; must have distinct name */ 
	@SuppressWarnings("javadoc")
	public <T> void addField(String name, FieldType<T> fieldType) {
		addField(new Field<T>(name, fieldType));
	}
	
	@SuppressWarnings("javadoc")
	public String[] getFieldNames() {
		// Names come back in insertion order, which is also the order in which parse expects the
		// values.
		String[] fieldNames = new String[fieldMap.size()];
		fieldMap.keySet().toArray(fieldNames);
		return fieldNames;
	}
	
	@SuppressWarnings("javadoc")
	public Field<?> getField(String fieldName) {
		return fieldMap.get(fieldName);
	}
	/**
	 * Determine if the named field exists and that its type is an instance of the passed in field' type.
	 * 
	 * @param fieldName the field name to look up
	 * @param fieldType the type to match
	 * @return true if the field exists and has the same type, else false
	 */
	public boolean fieldExists(String fieldName, FieldType<?> fieldType) {
		Field<?> theField = fieldMap.get(fieldName);
		// True when the given type is an instance of the stored field type's class, so the type is
		// matched by class, not by object; an unknown name gives false.
		if (theField != null)
			return theField.getType().getClass().isInstance(fieldType);
		
		return false;
	}
	
	
	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Each event formatted, null included, takes the next index from the helper, starting at
		// 0. A later visit of the same object writes "@" and that first index, so a repeat of the
		// first event prints "@0".
		if (cyclicRefs) {
			IdentityHashMap<Object, Object> selfRefObjects = fh.getSelfRefObjects();
			if (value != null) {
				if (selfRefObjects.containsKey(value)) {
					sb.append("@" + selfRefObjects.get(value));
					return;
				}
				selfRefObjects.put(value, fh.nextSelfRefIndex());
			}
			else
				fh.nextSelfRefIndex();
		}

		
		sb.append(name);
		sb.append("(");
		// A null or non-Event value still prints every field, and each field type writes its own
		// default for null.
		Event event = (value instanceof Event ? (Event) value : null);
		Field<?> theField = null;
		Iterator<Entry<String, Field<?>>> iter = fieldMap.entrySet().iterator();
		Entry<String, Field<?>> namedField = null;
		while(iter.hasNext()) {
			namedField = iter.next();
			theField = namedField.getValue();
			Object fieldValue = (event != null ? event.getField(theField.getName()) : null);
			theField.getType().internalFormat(sb, fieldValue, fh, cyclicRefs);
			if (iter.hasNext())
				sb.append(',');
		}
		sb.append(")");
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void assertAssignable(Object c, String fieldName) {
		// Null passes the check.
		if (c != null && !getTypeClass().isAssignableFrom(c.getClass()))
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + getTypeClass() + " but parameter value type is " + c.getClass().getName());
	}

	
	@Override
	protected Event parse(Substring value) throws ParserRuntimeException {
		// The top-level parse starts with an empty list, so @n references resolve only within this
		// one string.
		return this.parse(value, new ArrayList<AnyFieldValue>());
	}
	
	@Override
	public Event parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	Event parse(Substring value, List<AnyFieldValue> objects) throws ParserRuntimeException
	{
		// Makes sure the cycle flags are computed before anything is parsed.
		definitionCompleted();
		// A leading @n returns the n-th object already parsed instead of reading text; the cast
		// assumes that object is an Event.
		AnyFieldValue anyField = handleRepetitions(value, objects);
		if (anyField != null) {
			return (Event) anyField.getValue();
		}

		Substring trimmedValue = value.trim();
		int trimmedValue_length = trimmedValue.length();
		int pos = trimmedValue.indexOf('(');
		
		if (pos == -1)
			throw new ParserRuntimeException("Event Type " + this.name + ": Could not find first (");

		// The trimmed text before the first '(' must equal this type's name exactly.
		Substring typeName = trimmedValue.substring(0, pos).trim();
		if (!typeName.equals(name))
			throw new ParserRuntimeException("Event Type " + this.name + ": Incorrect type name \"" + typeName + "\"");

		
		Event event = new Event(this);
		// The event is registered before its fields are parsed, so a field can refer to it with @;
		// the first top-level event is @0.
		objects.add(new AnyFieldValue(this, event));
		
		//skip (
		pos++;
		// skip whitespace
		while (pos < trimmedValue_length && Character.isWhitespace(trimmedValue.charAt(pos)))
			pos++;
		// parse each field value
		Iterator<Field<?>> iter = fieldMap.values().iterator();
		while(iter.hasNext())
		{
			if (pos >= trimmedValue_length)
				throw new ParserRuntimeException("Failed parsing - unexpected end of event string: \"" + trimmedValue + "\"");

			Field<?> theField = iter.next();
			FieldType<?> fieldType = theField.getType();
			// compute next field value substring
			Substring restTrimmedValue = trimmedValue.substring(pos);
			// Trace of "E(1, 2)" with two integer fields: pos is 2 after '(', token "1", pos 3,
			// ',' consumed, space skipped, pos 5, token "2", pos 6, ')' consumed, pos 7 equals the
			// length.
			Substring token = fieldType.nextToken(restTrimmedValue);
			event.setField(theField.getName(), fieldType.parse(token, objects));
			// update position
			pos += token.length();
			// skip whitespace
			while (pos < trimmedValue_length && Character.isWhitespace(trimmedValue.charAt(pos)))
				pos++;
			if (pos >= trimmedValue_length)
				throw new ParserRuntimeException("Failed parsing - unexpected end of event string: \"" + trimmedValue + "\"");
			// A value must be followed by ',' or ')', and either one is accepted after any field.
			if (trimmedValue.charAt(pos) == ',' || trimmedValue.charAt(pos) == ')')
				pos++;
			else
				throw new ParserRuntimeException("Failed parsing event string \"" + trimmedValue + "\" - unexpected token at position " + pos + ": " + trimmedValue.substring(pos).trim());
			
			// skip whitespace
			while (pos < trimmedValue_length && Character.isWhitespace(trimmedValue.charAt(pos)))
				pos++;
		}
		
		// After the last field any text left must be just ")", so "E(1) x" throws; with no fields
		// the rest is not checked.
		if (fieldMap.size() > 0 && pos < trimmedValue.length() && !trimmedValue.substring(pos).trim().equals(")"))
			throw new ParserRuntimeException("Failed parsing event string \"" + trimmedValue + "\" - unexpected token at position " + pos + ": " + trimmedValue.substring(pos).trim());
		
		return event;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equal when the names match and every field here exists in obj with a matching type per
		// fieldExists; fields found only in obj are not compared.
		if (obj instanceof EventType && ((EventType)obj).getName().equals(this.name))
		{
			EventType other = (EventType) obj;
			Iterator<Entry<String, Field<?>>> i = fieldMap.entrySet().iterator();
			Entry<String, Field<?>> entry = null;
			while (i.hasNext())
			{
				entry = i.next();
				if (!other.fieldExists(entry.getKey(), entry.getValue().getType()))
					return false;
			}
			
			return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		// Hashes only the name, which fits equals always requiring equal names.
		if (name == null)
			return 0;
		return name.hashCode();
	}

	@Override
	public String toString()
	{
		// Gives, for example, "Tick[price, qty]".
		return name + Arrays.asList(fieldMap.keySet().toArray()).toString();
	}

	@Override
	public Event defaultValue() {
		return new Event(this);
	}

	@Override
	void setEventParser(EventParser eventParser, HashSet<FieldType<?>> seenTypes)  {
		
		// Each distinct field type is recursed into before it is registered, so nested types get
		// registered first. seenTypes stops repeats and ends recursion through cyclic type
		// references; this type itself is not registered here.
		this.fieldMap.values().forEach(valueField -> {
			FieldType<?> type = valueField.getType();
            if (!seenTypes.contains(type)) {
            	seenTypes.add(type);
            	type.setEventParser(eventParser, seenTypes);
            	eventParser.internalRegisterType(type);
            }
        });
	}
	
	@Override
	Substring nextToken(Substring restTrimmedValue) {
		// An @n reference is the whole token. Otherwise the scan counts only parentheses and ends
		// at the first ',' or ':' that is at depth 0 and outside a string. It returns as soon as
		// the ')' closing the first '(' is read, so "Inner(1,2),3" gives "Inner(1,2)". A ')' at
		// depth 0 drives nesting to -1, and the index steps back so "x)" gives "x".
		Substring positionalToken = this.handlePositionalToken(restTrimmedValue);
		if (positionalToken != null) {
			return positionalToken;
		}
		int nesting = 0;
		int index = 0;
		boolean inString = false;
		boolean escaped = false;
		int len = restTrimmedValue.length();
		char c;
		while (index < len && nesting >= 0 && ((c = restTrimmedValue.charAt(index)) != ','  && c != ':' || inString || nesting > 0) ) {
			if (inString) {
				if (escaped) {
					escaped = false;
				} else if (c == '\\') {
					escaped = true;
					
				}else if (c == '\"') {
					inString = false;
				}
			} else if(c == '(') {
				++nesting;
			} else if(c == ')') {
				if(nesting == 1) {
					return restTrimmedValue.substring(0, index + 1);
				} else {
					--nesting;
				}
			} else if(c == '\"') {
				inString = true;
			}
			++index;
		}
		
		if (nesting < 0) {
			--index;
		}
		// An unclosed quote throws.
		if (inString) {
			throw new ParserRuntimeException("Unexpected end of String");
		}
		
		return restTrimmedValue.substring(0, index);
	}

}
