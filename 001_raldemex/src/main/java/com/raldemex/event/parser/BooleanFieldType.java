/*
 * Single shared field type mapping the text true or false, in any letter case, to Boolean values
 * and writing them back in lower case. Null is written as false and false is the default.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

/**
 * FieldType implementation for Java Boolean objects.  This value is a
 * specializedform for RaldemexEventParsers.
 */
public class BooleanFieldType extends FieldType<Boolean> {
	/** Constant for default FALSE value */
	private static final String FALSE_VALUE = "false";

	/** Constant for default TRUE value */
	private static final String TRUE_VALUE = "true";

	/** Static instance of this FieldType */
	public static final BooleanFieldType TYPE = new BooleanFieldType();

	/**
	 * Singleton Constructor
	 */
	private BooleanFieldType()
	{
		super("boolean", Boolean.class, false);
	}

	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs)
	{
		// Any Boolean not equal to true, and a null, both print "false"; objects of other classes
		// throw.
		if(value instanceof Boolean) {
			if(Boolean.TRUE.equals(value))
				sb.append(TRUE_VALUE);
			else
				sb.append(FALSE_VALUE);
		} else if (value == null) {
			sb.append(FALSE_VALUE);
		} else {
			throw new ParserRuntimeException("Raldemex boolean field value cannot be assigned from an object of type \"" +
					value.getClass().toString() + "\"");
		}
	}

	/* (non-Javadoc)
	 * @see com.raldemex.event.parser.FieldType#assertAssignable(java.lang.Object, java.lang.String)
	 */
	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		// Null passes this check; only a non-null non-Boolean is rejected.
		if (c != null)
		{
			if (!getTypeClass().isAssignableFrom(c.getClass()))
			{
				throw new ParserRuntimeException(
						"Invalid value type for \"" + fieldName + "\".  " +
						"Expecting type of " + BooleanFieldType.TYPE.getTypeClass()
						+ " but parameter value type is "
						+ c.getClass().getName());
			}
		}

	}

	@Override
	protected Boolean parse(Substring value) throws ParserRuntimeException
	{
		// Surrounding whitespace is ignored, so " TRUE " parses to true; any other text throws.
		value = value.trim();

		if (value.equalsIgnoreCase(FALSE_VALUE))
			return Boolean.FALSE;

		if (value.equalsIgnoreCase(TRUE_VALUE))
			return Boolean.TRUE;

		throw new ParserRuntimeException("Raldemex boolean field value cannot be assigned from an object of type \"" +
				value.getClass().toString() + "\"");
	}

	@Override
	public Boolean parse(String value) throws ParserRuntimeException
	{
		return parse(new Substring(value));
	}

	@Override
	public Boolean defaultValue()
	{
		// Matches what internalFormat writes for a null value.
		return Boolean.FALSE;
	}

}
