/*
 * Defines the single shared "action" field type, whose values are strings holding the raw text of
 * a new action<...> expression. Parsing and token splitting both count angle-bracket depth while
 * walking the text, so a comma, bracket or brace inside <...> does not end the value. Formatting
 * writes the stored string back unchanged.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * FieldType for "action", a special string-type field used to contain a pattern.
 * This value is a specialized form of String for RaldemexEventParsers.
 */
public class ActionFieldType extends FieldType<String> {
	/** The unique instance of this FieldType for general use. */
	public static final FieldType<String> TYPE = new ActionFieldType();

	private static final String PREFIX = "new action<";

	/**
	 * Singleton constructor
	 */
	private ActionFieldType()
	{
		super("action", String.class, false);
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
						"Expecting type of " + ActionFieldType.TYPE.getTypeClass()
						+ " but parameter value type is "
						+ c.getClass().getName());
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see com.raldemex.event.parser.FieldType#parse(com.raldemex.util.Substring)
	 */
	@Override
	protected String parse(Substring value) throws ParserRuntimeException
	{
		// pos stays 0 when the trimmed value lacks the prefix, so only an empty trimmed value gets
		// past the length check below.
		int pos = 0, count = 0 ;
		Substring trimmedValue = value.trim();
		if (trimmedValue.startsWith(PREFIX))
		{
			for (pos = 0; pos < trimmedValue.length(); pos++)
			{
				char c = trimmedValue.charAt(pos);
				if (c == '>')
				{
					count--;
				}
				else if (c == '<')
				{
					count++;
				}
				else if ((c == ']' || c == ')' || c == ',' || c == '}') && count == 0)
				{
					// Stepping past the terminator means one that is the last character leaves pos
					// equal to the length; "new action<integer>)" is accepted and returned with
					// its final ')'.
					pos++;
					break;
				}
			}
		}

		if (pos != trimmedValue.length())
			throw new ParserRuntimeException("Action " + value +": Could not be parsed");

		return trimmedValue.toString();
	}


	/*
	 * (non-Javadoc)
	 * @see com.raldemex.event.parser.FieldType#parse(java.lang.String)
	 */
	public String parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}
  
  /**
   * Returns the text before the first ']', ')', ',' or '}' at depth 0, or the whole input if there
   * is none or the trimmed input lacks the prefix; it scans the untrimmed input, so the returned
   * length counts from its true start.
   */
  protected Substring nextToken(Substring eventString) {
    Substring string = eventString.trim();
    if (!string.startsWith(PREFIX))
      return eventString;
    
		int count = 0 ;
		for (int pos = 0; pos < eventString.length(); pos++)
		{
			char c = eventString.charAt(pos);
			if (c == '>')
			{
				count--;
			}
			else if (c == '<')
			{
				count++;
			}
			else if ((c == ']' || c == ')' || c == ',' || c == '}') && count == 0)
			{
				return eventString.substring(0,pos);
			}
		}
		return eventString;
	}

	public String defaultValue() {
		return "";
	}

}
