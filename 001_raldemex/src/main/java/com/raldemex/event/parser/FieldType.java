/*
 * Base class for every field type. It holds the type name and Java class, and defines parse,
 * format, tokenising and @n reference handling, which subclasses override. Public format, and
 * EventType's parse, go through definitionCompleted, which computes the cycle flag lazily after
 * any change to the definition. nextToken splits one field's text from the rest of an event
 * string. handleRepetitions resolves @n against the objects already parsed from the same string.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * Abstract class for an event field type; defines method for parsing
 * event field contents.
 * 
 * @param <T> the java type associated with the event field type
 */
public abstract class FieldType<T>
{
	private final String typeName;
	private final Class<? super T> clazz;
	/**
	 * completedDefinition stays false until first use; canContainCycles decides whether format
	 * tracks repeated objects.
	 */
	protected boolean completedDefinition = false;
	protected boolean canContainCycles;
	
	protected FieldType(String typeName, Class<? super T> clazz, boolean cycles)
	{
		this.typeName = typeName;
		this.clazz = clazz;
		this.canContainCycles = cycles;
	}
	
	/**
	 * Generate a field with this type and the specified name
	 * @param name the field name
	 * @return a generated field with the specified name and this type
	 */
	public Field<T> newField(String name)
	{
		return new Field<T>(name, this);
	}

	/**
	 * Retrieves name of type
	 * @return a name for the type 
	 */
	public String getName()
	{
		return typeName;
	}

	/**
	 * Gets the representative java class
	 * @return the corresponding Java class of this type
	 */
	public Class<? super T> getTypeClass()
	{
		return clazz;
	}
	
	/**
	 * Convert a field value to String form in an appropriate textual representation
	 * @param value the field value
	 * @return the formatted value
	 */
	public String format(Object value)
	{
		definitionCompleted();
		StringBuilder sb = new StringBuilder();
		// The helper is made only when cycles are possible; otherwise fh is null and cyclicRefs is
		// false, so internalFormat must not use fh then.
		internalFormat(sb, value, (canContainCycles ? new FieldTypeFormatHelper() : null), canContainCycles);
		return sb.toString();
	}
	
	/**
	 * Converts value to the internal String representation
	 * @param sb StringBuilder used to hold the String representation
	 * @param value the value for this field
	 * @param fh a helper which may be used to hold any information required for converting cyclical type graphs, it can by null if canContainsCycles is false
	 * @param cyclicRefs should the type check for cyclical referencing; if true, then fh cannot be null
	 */
	abstract void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs);
	
	/**
	 * Can sub-objects contains cycles (reference graph?) for this type.
	 * @param v the new value
	 */
	protected void setCanContainCycles(boolean v) {
		this.canContainCycles = v;
	}
	
	/**
	 * Set by depth-first search whether an object can contain cycles
	 * @param nodes marks visited nodes during DFS
	 */
	protected void setCanContainCyclesRec(IdentityHashMap<Object, Object> nodes) {}
	
	/**
	 * Run depth-first search to identify if an object can contain cycles
	 * @param nodes marks visited nodes during DFS
	 */
	protected boolean dfsVisit(IdentityHashMap<Object, Object> nodes) {
		// A type with no sub-types can never close a cycle.
		return false;
	}
	
	/**
	 * Parse the value with the specified various objects seen so far
	 * @param value to be parsed
	 * @param alreadyVisitedObjects provides a list of object previously seen; this list can be used to map a positional reference in the string to an already parsed field, e.g. @1 represents the second object in the parsing.
	 * @return a java type representing the parsed value
	 * @throws ParserRuntimeException exception thrown when attempting to parse improperly formatted field value
	 */
	T parse(String value, List<AnyFieldValue> alreadyVisitedObjects) throws ParserRuntimeException {
		return parse(new Substring(value), alreadyVisitedObjects);
	}
	
	/**
	 * Parses the value; the default implementation ignores the previously seen objects.
	 */
	T parse(Substring value, List<AnyFieldValue> alreadyVisitedObjects) throws ParserRuntimeException {
		// This form drops the list, so only types that override it take part in @n references.
		return parse(value);
	}
	
	protected abstract T parse(Substring value) throws ParserRuntimeException;

	/**
	 * Parses the value according to this type.
	 * @param value the field value (in internal representation) as a string
	 * @return a java type representing the parsed value
	 * @throws ParserRuntimeException if value is not o the expected format
	 */
	public T parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}
	
	/**
	 * Handles positional references, @x notations, normally used by the Event and data types handlers. 
	 * 
	 * @param value the string to parse for @x reference
	 * @param objects the list of objects previous parsed 
	 * @return return the positional referenced object, if it exists, else null
	 */
	protected AnyFieldValue handleRepetitions(Substring value, List<AnyFieldValue> objects) {
		Substring positional = handlePositionalToken(value);
		if (positional == null)
			return null;
		
		// The digits after '@' give the index, so "@2" needs at least three parsed objects. An
		// index outside the list throws ParserRuntimeException, while a bare "@" or a number too
		// big for int makes Integer.valueOf throw NumberFormatException.
		int idx = Integer.valueOf(positional.substring(1).toString());
		if (idx < 0 || idx >= objects.size())
			throw new ParserRuntimeException("Unexpected position " + positional);
		return objects.get(idx);
	}
	
	// Returns the leading @n positional reference (after any whitespace), or null if there is none
	protected static Substring handlePositionalToken(Substring eventString) {
		int i = 0, len = eventString.length();
		// Skips leading whitespace; gives null if the first non-space character is not '@' or if
		// the text is all whitespace.
		while (i < len) {
			char first = eventString.charAt(i);
			if (Character.isWhitespace(first)) {
				i++;
				continue;
			} else if (first == '@') {
				break;
			} else {
				return null;
			}
		}
		if (i == len) {
			return null;
		}
		int startPos = i;
		++i;
		// The token ends at the first non-digit, so "  @12)" gives "@12".
		while (i < len) {
			char c = eventString.charAt(i);
			if (Character.isDigit(c)) {
				++i;
			} else
				break;
		}

		return eventString.substring(startPos, i);
	}
	
	protected void definitionCompleted() {
		// Runs once until a field change clears the flag; for event types the walk also marks each
		// reachable nested type complete.
		if (!completedDefinition) {
			completedDefinition = true;
			setCanContainCyclesRec(new IdentityHashMap<Object, Object>());
		}
	}
	
	Substring nextToken(Substring restTrimmedValue)
	{
		Substring positionalToken = handlePositionalToken(restTrimmedValue);
		if (positionalToken != null) {
			return positionalToken;
		}
		
		// A single counter covers ( [ { < and ) ] } >, and the token ends at the first ',' or ':'
		// at depth 0 outside quotes, so "[1,2],x" gives "[1,2]". A closer at depth 0 ends the
		// token just before it: "5)" gives "5".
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
			} else if(c == '(' || c == '['|| c == '{'|| c == '<') {
				++nesting;
			} else if(c == ')' || c == ']'|| c == '}'|| c == '>') {
				--nesting;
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
	
	/**
	 * Checks if a value is assignable to this field type and field.
	 * @param c the value to check 
	 * @param fieldName the assoicated fieldName - for error reporting.
	 */
	public abstract void assertAssignable(Object c, String fieldName);

	@Override
	public String toString()
	{
		return typeName;
	}

	/**
	 * @return returns a default representative value of this class
	 */
	public abstract T defaultValue();

	/**
	 * Notify this instance that it's about to be used in an EventParser. The default implementation is a no-op.
	 * 
	 * @param eventParser An EventParser which is about to start managing this instance. 
	 * @param seenTypes A set of types on which setEventParser has already been called on; which can be used to prevent calling setEventParser twice on the same instance.
	 */
	void setEventParser(EventParser eventParser, HashSet<FieldType<?>> seenTypes)  {
	}
}
