/*
 * Float field type holding a Java Double, written with toString and parsed with the Double(String)
 * constructor. TYPE is the only instance, since the constructor is private.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * Convenience class representing float field.
 */
public class FloatFieldType extends FieldType<Double>
{
	@SuppressWarnings("javadoc")
	public static final FloatFieldType TYPE = new FloatFieldType();

	private FloatFieldType()
	{
		super("float", Double.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs)
	{
		// Float values are accepted too and printed by their own toString; null prints "0.0", and
		// any other type throws.
		if (value instanceof Double || value instanceof Float)
		{
			sb.append(value.toString());
		}
		else if (value != null)
			throw new ParserRuntimeException("Raldemex float field value cannot be assigned from an object of type \"" + value.getClass().toString() + "\"");
		else
			sb.append("0.0");
	}

	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null && !(c instanceof Double) && !(c instanceof Float))
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + TYPE.getTypeClass() + " or java.lang.Float, but parameter value type is " + c.getClass().getName());
	}


	@Override
	protected Double parse(Substring value) throws ParserRuntimeException
	{
		try
		{
			// Double parsing ignores surrounding whitespace, so no trim is needed; bad text is
			// wrapped with the original exception as cause.
			return new Double(value.toString());
		}
		catch (NumberFormatException nfe)
		{
			throw new ParserRuntimeException("FloatType: invalid float value: " + value, nfe);
		}
	}

	@Override
	public Double parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	public Double defaultValue() {
		return 0.0;
	}
}
