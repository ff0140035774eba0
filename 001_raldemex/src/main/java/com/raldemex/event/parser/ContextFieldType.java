/*
 * Validates and formats values of the form context(integer, string, boolean). Parsing moves a
 * position index through the trimmed text. It hands each of the three subfields to the integer,
 * string and boolean types' nextToken and parse, then discards their results, so the returned
 * value is the whole trimmed text. Formatting writes a String value unchanged. There is only one
 * shared instance, TYPE, because the constructor is private.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * The field type for Raldemex's internal context field.
 * <p>
 * A context field value has the form
 * <code>context(<i>integer</i>, <i>string</i>, <i>boolean</i>)</code>.
 */
public class ContextFieldType extends FieldType<String>{

	/**
	 * The FieldType.
	 */
	public static final FieldType<String> TYPE = new ContextFieldType();
	
	/**
	 * PREFIX serves as both the type name given to the superclass and the literal that a parsed
	 * value must start with.
	 */
	private static final String PREFIX="context";
	
	private ContextFieldType(){
		super(PREFIX, String.class, false);
	}


	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Any value that is not a String, null included, adds nothing to the builder.
		if (value instanceof String) {
			sb.append(value.toString());
		} 
	}

	@Override
	public void assertAssignable(Object c, String fieldName) {
		if (c!=null) {
			if (! getTypeClass().isAssignableFrom(c.getClass())) {
				throw new ParserRuntimeException("Invalid value type for \"" + fieldName +
								"\".  Expecting type of " + TYPE.getTypeClass() +
								" but parameter value type is " + c.getClass().getName());
			}
		}
	}

	/**
	 * Every parse failure appends the trimmed input to this text, so the message shows the whole
	 * value that was rejected.
	 */
	private final String ERR_MSG = "Context value must be of format context(<integer>, <string>, <boolean>), got: ";
	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		
		final Substring trimmedVal = value.trim();
		int pos = 0;
		if (trimmedVal.startsWith(PREFIX)) {
			pos += PREFIX.length();
			pos = skipWhiteSpace(pos, trimmedVal);
			// skipWhiteSpace throws when it reaches the end of the text, so this charAt always
			// stays within range.
			if (trimmedVal.charAt(pos) != '(') {
				throw new ParserRuntimeException(ERR_MSG+trimmedVal);
			}
			pos++;

			pos = skipWhiteSpace(pos, trimmedVal);
			Substring subtoken = FieldTypes.INTEGER.nextToken(trimmedVal.substring(pos));
			// The integer parse is called only as a check, and its result is discarded. The same
			// holds for the string and boolean parses below.
			IntegerFieldType.TYPE.parse(subtoken);
			pos += subtoken.length();
			
			// The position is moved past the whitespace, a required comma and more whitespace. A
			// missing comma throws.
			pos = nextSubTokenPos(pos, trimmedVal);
			subtoken = FieldTypes.STRING.nextToken(trimmedVal.substring(pos));
			StringFieldType.TYPE.parse(subtoken);
			pos += subtoken.length();
			
			pos = nextSubTokenPos(pos, trimmedVal);
			subtoken = FieldTypes.BOOLEAN.nextToken(trimmedVal.substring(pos));
			BooleanFieldType.TYPE.parse(subtoken);
			pos += subtoken.length();
			
			pos = skipWhiteSpace(pos, trimmedVal);
			if (trimmedVal.charAt(pos) == ')') {
				pos++;
				// Nothing may follow the closing parenthesis. For example,
				// "context(1,\"a\",true)x" is rejected.
				if (pos != trimmedVal.length()) {
					throw new ParserRuntimeException(ERR_MSG+trimmedVal);
				}
				// The inner text is returned exactly as trimmed. "context( 1 , \"a\" , true )"
				// keeps its inner spaces.
				return trimmedVal.toString();
			} else {
				throw new ParserRuntimeException(ERR_MSG+trimmedVal);
			}
		} else {
			throw new ParserRuntimeException(ERR_MSG+trimmedVal);
		}
	}
	
	/**
	 * Returns the first non-whitespace position at or after pos. It throws if none exists, so it
	 * may only be used where more characters must follow.
	 */
	private int skipWhiteSpace(int pos, Substring value) {
		while (pos < value.length()) {
			if (Character.isWhitespace(value.charAt(pos))) {
				pos++;
			} else {
				break;
			}
		}
		if (pos >= value.length()) {
			throw new ParserRuntimeException(ERR_MSG+value);
		}
		return pos;
	}
	
	private int nextSubTokenPos(int pos, Substring value) {
		pos = skipWhiteSpace(pos, value);
		if (pos < value.length() && value.charAt(pos) == ',') {
			pos++;
			pos = skipWhiteSpace(pos, value);
			return pos;
		}
		throw new ParserRuntimeException(ERR_MSG+value);
	}

	@Override
	public String parse(String value) throws ParserRuntimeException {
		return parse(new Substring(value));
	}

	@Override
	public String defaultValue() {
		// This default follows the same context(integer, string, boolean) shape that parse
		// accepts.
		return "context(0,\"main\",true)";
	}

}
