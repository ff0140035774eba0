/*
 * Integer field type holding a Java Long, written with toString and parsed from trimmed text. TYPE
 * is the only instance, since the constructor is private.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * Convenience class representing integer field.
 */
public class IntegerFieldType extends FieldType<Long>
{
	@SuppressWarnings("javadoc")
	public static final IntegerFieldType TYPE = new IntegerFieldType();

	private IntegerFieldType()
	{
		super("integer", Long.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs)
	{
		// Integer values are accepted too; null prints "0", and any other type throws.
		if (value instanceof Long || value instanceof Integer)
		{
			sb.append(value.toString());
		}
		else if (value != null)
			throw new ParserRuntimeException("Raldemex integer field value cannot be assigned from an object of type \"" + value.getClass().toString() + "\"");
		else
			sb.append("0");
	}

	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if (c != null && !(c instanceof Integer) && !(c instanceof Long))
			throw new ParserRuntimeException("Invalid value type for \"" + fieldName + "\".  Expecting type of " + TYPE.getTypeClass() + " or java.lang.Integer, but parameter value type is " + c.getClass().getName());
	}
	

	@Override
	protected Long parse(Substring value) throws ParserRuntimeException
	{
		try
		{
			// The trim is needed because Long parsing rejects whitespace, so " 42 " gives 42. A
			// value outside the Long range throws NumberFormatException, which is wrapped with its
			// cause.
			return new Long(value.trim().toString());
		}
		catch (NumberFormatException nfe)
		{
			throw new ParserRuntimeException("IntegerType: invalid integer value: " + value, nfe);
		}
	}

	@Override
	public Long parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	public Long defaultValue() {
		return 0L;
	}
}
