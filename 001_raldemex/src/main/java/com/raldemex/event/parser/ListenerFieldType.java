/*
 * Listener field type that keeps the value as raw text such as "listener (event-expression 0)".
 * Parsing only checks the shape: the prefix, optional whitespace, '(' and a final ')'; the trimmed
 * text is then returned unchanged. nextToken cuts the text at the ')' that closes the first '('.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * Convenience class representing listener field.
 */
public class ListenerFieldType extends FieldType<String>
{
	@SuppressWarnings("javadoc")
	public static final FieldType<String> TYPE = new ListenerFieldType();
	private static final String PREFIX = "listener";

	private ListenerFieldType()
	{
		super("listener", String.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) 
	{
		// Non-String values, null included, append nothing.
		if (value instanceof String)
		{
			sb.append(value.toString());
		}
	}

	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null && !getTypeClass().isAssignableFrom(c.getClass()))
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + TYPE.getTypeClass() + " but parameter value type is " + c.getClass().getName());
	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException
	{
		int pos = 0;
		Substring trimmedValue = value.trim();
		// The scan moves past pos 0 only when the prefix begins the trimmed text.
		if (trimmedValue.indexOf(PREFIX) == 0)
		{
			pos = PREFIX.length();
			while (pos < trimmedValue.length() && Character.isWhitespace(trimmedValue.charAt(pos)))
				pos++;
				
			if (pos < trimmedValue.length() && trimmedValue.charAt(pos) == '(')
			{
				pos++;
				// The scan stops at the next '(' or ')'; the value is accepted only if that stop
				// is the last character and is ')'.
				while (pos < trimmedValue.length())
				{
					char c = trimmedValue.charAt(pos);
					if (!Character.isWhitespace(c) && (c == ')' || c == '('))
						break;
					pos++;
				}
			}
		}
		
		if (pos > 0 && pos == trimmedValue.length() - 1 && trimmedValue.charAt(pos) == ')')
			return trimmedValue.toString();
		
		throw new ParserRuntimeException("Listener " + value + ": Could not be parsed");
	}

	@Override
	public String parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	protected Substring nextToken(Substring eventString)
	{
		// Text that does not start with the prefix is returned whole. Otherwise the count tracks
		// depth, and the ')' that brings it back from 1 ends the token: "listener (a), x" gives
		// "listener (a)".
		if (!eventString.trim().startsWith(PREFIX))
			return eventString;
		int count = 0;
		for (int pos = 0; pos < eventString.length(); pos++)
		{
			char c = eventString.charAt(pos);
			if (c == ')')
			{
				if (count == 1)
					return eventString.substring(0, pos+1);
				else
					count--;
			}
			else if (c == '(')
				count++;
		}
		
		return eventString;
	}

	@Override
	public String defaultValue() {
		return "listener (event-expression 0)";
	}
}
