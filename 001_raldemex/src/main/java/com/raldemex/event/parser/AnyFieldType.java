/*
 * Parses and formats "any" values, each an AnyFieldValue pairing a contained field type with its
 * value, written as any() or any(<type>,<value>). The contained type is looked up by name through
 * the EventParser given to setEventParser, so parsing throws until that registration is made. The
 * contained value is parsed by its own type with the same object list passed on. When formatting
 * with cyclic references on, a contained object already recorded by the format helper is written
 * as @ plus its recorded entry instead of being expanded again.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field type that can contain objects of any other type.
 * This value is a specialized form for RaldemexEventParsers.
 */
public class AnyFieldType extends FieldType<AnyFieldValue>
{
	private static final String ANY = "any";
	private EventParser eventParser;

	private static final Pattern ANY_PATTERN = Pattern.compile("^\\s*any\\s*\\(");

	public AnyFieldType()
	{
		super(ANY, AnyFieldValue.class, true);
		super.setCanContainCycles(true);
	}

	@Override
	void setEventParser(EventParser parser, HashSet<FieldType<?>> seenTypes) {
		// A type holds one parser: registering the same parser again is allowed, a different one
		// throws.
		if(this.eventParser != null && this.eventParser != parser) {
			throw new ParserRuntimeException( "Event Parser has been already registered for Type= " + this.getName());
		}
		this.eventParser = parser;
	}

	@Override
	protected void setCanContainCyclesRec(IdentityHashMap<Object, Object> nodes) {
		// Marks the definition complete without descending, as the contained type is only known
		// per value.
		completedDefinition = true;
	}

	@Override
	protected boolean dfsVisit(IdentityHashMap<Object, Object> nodes)
	{
		return true;
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs)
	{
		if (!(value instanceof AnyFieldValue))
			throw new ParserRuntimeException("expecting any value");

		AnyFieldValue anyObj = (AnyFieldValue) value;

		if(cyclicRefs && anyObj.getValue() != null) {
			IdentityHashMap<Object, Object> selfRefObjects = fh.getSelfRefObjects();
			
			// if the object exists already in the selfRefObjects then use
			// that else construct the event directly
			if(selfRefObjects.containsKey(anyObj.getValue())) {
				sb.append("@" + selfRefObjects.get(anyObj.getValue()));
				return;
			}
		}

		sb.append("any(");
		if(anyObj.getType() != null) {
			sb.append(anyObj.getType().getName()); 
			sb.append(",");
			anyObj.getType().internalFormat(sb, anyObj.getValue(), fh, cyclicRefs);
		}
		sb.append(")");
	}


	/* (non-Javadoc)
	 * @see com.raldemex.event.parser.FieldType#assertAssignable(java.lang.Object, java.lang.String)
	 */
	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null)
		{
			if (!getTypeClass().isAssignableFrom(c.getClass()))
			{
				throw new ParserRuntimeException(
						"Invalid value type for \"" + fieldName + "\".  " +
						"Expecting type of " + getTypeClass()
						+ " but parameter value type is "
						+ c.getClass().getName());
			}
		}
	}

	AnyFieldValue parse(Substring value, List<AnyFieldValue> objects)
	throws ParserRuntimeException
	{
		definitionCompleted();

		// A non-null result from handleRepetitions is returned before any syntax checks.
		AnyFieldValue o = this.handleRepetitions(value, objects);
		if(o != null)
			return o;

		if(this.eventParser == null) {
			throw new ParserRuntimeException( "AnyFieldType has not been associated with an EventParser. Did you forget to call RegisterFieldType()?" + value);
		}

		Substring trimmedValue = value.trim();
		if (!trimmedValue.startsWith(ANY))
		{
			throw new ParserRuntimeException("Could not find 'any' at the start of string");
		}
		int pos = trimmedValue.indexOf("(");
		if (pos == -1)
		{
			throw new ParserRuntimeException("Unable to find starting bracket '('");
		}
		
		// The pattern also needs only whitespace between "any" and "(", so "anyx(" passes the two
		// checks above but fails here.
		Matcher matcher = ANY_PATTERN.matcher(trimmedValue);
		if (matcher.find()) {

			// commaIndex is the position just after the type token in trimmedValue: for
			// "any(integer, 5)" pos is 3 and a token of length 7 gives 11, the comma.
			Substring typeName = nextToken(trimmedValue.substring(pos + 1));
			int commaIndex = pos + typeName.length() + 1;

			// commaIndex came from the untrimmed token, so "any( )" yields a one-space token,
			// commaIndex 5 at ')', and still takes the empty branch.
			typeName = new Substring(typeName.toString().trim());
			
			AnyFieldValue anyValue;
			FieldType<?> fieldType;
			int endIndex;

			// Empty any - encoded as any(). empty brackets, no comma.
			if(typeName.length() == 0) {
				anyValue = this.defaultValue();
				endIndex = commaIndex;
			} else {

				// Is there a comma?
				if(commaIndex >= trimmedValue.length() ||
				   trimmedValue.charAt(commaIndex) != ',') {
					throw new ParserRuntimeException("Unable to find ',': Expecting any(<type>, <value>) or any()");
				}
				typeName = typeName.trim();
				fieldType = eventParser.getType(typeName.toString());
				if (fieldType == null) {
					throw new ParserRuntimeException(
							"Unable to find type \"" + typeName + "\": types must be registered with the same EventParser as the AnyFieldType");
				}

				// The value starts after the spaces that follow the comma, as an @n token leaves them out.
				int valueIndex = commaIndex + 1;
				while (valueIndex < trimmedValue.length() && Character.isWhitespace(trimmedValue.charAt(valueIndex)))
					valueIndex++;
				Substring containedValue =
				nextToken(trimmedValue.substring(valueIndex));
				anyValue = new AnyFieldValue(fieldType, fieldType.parse(containedValue.trim(), objects));
				// Continuing the example, valueIndex skips the space at 12 to reach 13, the token
				// "5" has length 1, and endIndex 14 must hold the closing ')'.
				endIndex = valueIndex + containedValue.length();
			}
			// check for terminating bracket
			if(endIndex >= trimmedValue.length() ||
			   trimmedValue.charAt(endIndex) != ')') {
				throw new ParserRuntimeException("Unable to find terminating bracket ')'");
			}
			return anyValue;
		}
		throw new ParserRuntimeException("Invalid any value = \"" + value + "\". Value must be in any() or any(<type>,<value>) form.");
	}

	/*
	 * (non-Javadoc)
	 * @see com.raldemex.event.parser.FieldType#parse(java.lang.String)
	 */
	public AnyFieldValue parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	public AnyFieldValue defaultValue()
	{
		// An empty value has neither type nor value and formats as any().
		return new AnyFieldValue();
	}

	protected AnyFieldValue parse(Substring value) throws ParserRuntimeException {
		// Each top-level parse starts with a new, empty object list.
		return parse(value.toString(),new ArrayList<AnyFieldValue>());
	}
}
