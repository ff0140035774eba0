/*
 * Location field type holding a LocationType, written as "(a,b,c,d)". Parsing needs the
 * parentheses and exactly four comma-separated numbers. Any value that is not a LocationType, null
 * included, formats as "(0,0,0,0)".
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * Convenience class representing location field.
 */
public class LocationFieldType extends FieldType<LocationType>
{
	@SuppressWarnings("javadoc")
	public static final LocationFieldType TYPE = new LocationFieldType();

	private LocationFieldType()
	{
		super("location", LocationType.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value instanceof LocationType)
			sb.append(value);
		else 
			sb.append("(0,0,0,0)");
	}

	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null && !getTypeClass().isAssignableFrom(c.getClass()))
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + TYPE.getTypeClass() + " but parameter value type is " + c.getClass().getName());
	}


	@Override
	protected LocationType parse(Substring value) throws ParserRuntimeException
	{
		try
		{
			Substring parseval = value.trim();
			if (!parseval.startsWith("(") || !parseval.endsWith(")"))
				throw new ParserRuntimeException("LocationFieldType: invalid location format - missing parenthesis in '" + value + "'");
			// For "( 1, 2, 3 ,4 )" the inner text splits into four parts, each trimmed and read as
			// a double. split drops trailing empty parts, so "(1,2,3,)" gives three parts and
			// fails the count check.
			String[] values = parseval.substring(1, parseval.length()-1).toString().split(",");
			
			if (values.length != 4)
				throw new ParserRuntimeException("LocationFieldType: invalid location format - incorrect number of items in '" + value + "'");
			return new LocationType(
					Double.parseDouble(values[0].trim()),
					Double.parseDouble(values[1].trim()),
					Double.parseDouble(values[2].trim()),
					Double.parseDouble(values[3].trim())
					);
		}
		catch (NumberFormatException fe)
		{

			// Number errors are wrapped with only the message text, not as the cause.
			throw new ParserRuntimeException("LocationFieldType: invalid location value: '" + value + "' original exception message:\n " + fe.getMessage());
		}
	}

	@Override
	public LocationType parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	public LocationType defaultValue() {
		return new LocationType();
	}

}
