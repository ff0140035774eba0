/*
 * Single shared field type for channel values, kept as the raw text of a com.raldemex.Channel(...)
 * expression and written back unchanged; only string values are written.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * This value is a specialized form of String for RaldemexEventParsers.
 */
public class ChannelFieldType extends FieldType<String> {
	/** The unique instance of this FieldType for general use. */
	public static final FieldType<String> TYPE = new ChannelFieldType();

	private static final String PREFIX = "com.raldemex.Channel";

	/**
	 * Singleton constructor
	 */
	private ChannelFieldType()
	{
		super(PREFIX, String.class, false);
	}
 
	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs)
	{
		if(value instanceof String)
			sb.append((String) value);
	}

	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null)
		{
			if (!getTypeClass().isAssignableFrom(c.getClass()))
			{
				throw new ParserRuntimeException(
						"Invalid value type for \"" + fieldName + "\".  " +
						"Expecting type of " + ChannelFieldType.TYPE.getTypeClass()
						+ " but parameter value type is "
						+ c.getClass().getName());
			}
		}

	}

	@Override
	protected String parse(Substring value) throws ParserRuntimeException
	{
		int pos = 0;
		Substring trimmedValue = value.trim();
		// The prefix must start the trimmed text; otherwise pos stays 0 and the final check fails.
		if (trimmedValue.indexOf(PREFIX) == 0)
		{
			for (pos = PREFIX.length(); pos < trimmedValue.length(); pos++)
			{
				if( !Character.isWhitespace(trimmedValue.charAt(pos)) )
					break;
			}
			if ( pos < trimmedValue.length() && trimmedValue.charAt(pos) == '(' )
			{
				int count = 0 ;
				for (; pos < trimmedValue.length(); pos++)
				{
					char c = trimmedValue.charAt(pos);
					if (c == ')')
					{
						// count is 1 only at the parenthesis matching the opening one, so the scan
						// stops there and nested pairs are stepped over.
						if( count == 1 )
						{
							break;
						}
						count--;
					}
					else if (c == '(')
					{
						count++;
					}
				}
			}
		}

		// Accepted only when that matching ')' is the last character: in com.raldemex.Channel("a")
		// the prefix has 20 characters, '(' sits at 20 and its match at 24, one less than the
		// length 25.
		if (!(pos > 0 && pos == trimmedValue.length()-1 && trimmedValue.charAt(pos) == ')'))
			throw new ParserRuntimeException("Channel " + value +": Could not be parsed");

		return trimmedValue.toString();
	}


	@Override
	public String parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	public String defaultValue() {
		// Gives com.raldemex.Channel(""), which the parse above accepts.
		return PREFIX + "(\"\")";
	}

}
