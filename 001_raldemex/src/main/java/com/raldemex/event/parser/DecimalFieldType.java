/*
 * Formats and parses decimal fields, with values carried as DecimalFieldValue. internalFormat
 * accepts a DecimalFieldValue, a BigDecimal or a String. It routes the last two through
 * DecimalFieldValue, writes "0.0" for null and throws for any other type. parse builds a
 * DecimalFieldValue from the text and turns its NumberFormatException into a
 * ParserRuntimeException.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.math.BigDecimal;

/**
 * The field type for Raldemex's internal decimal field.
 * <p>
 * Parsed decimal values are returned as a {@link DecimalFieldValue} so that it is 
 * possible for the user to retrieve the value either as a {@link BigDecimal} 
 * or as a <code>double</code> type according to their needs.
 *
 */
public class DecimalFieldType extends FieldType<DecimalFieldValue>{

	/**
	 * The FieldType.
	 */
	public static final DecimalFieldType TYPE = new DecimalFieldType();

	private DecimalFieldType() {
		super("decimal", DecimalFieldValue.class, false);
	}


	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, 
					boolean cyclicRefs) {
		if (value instanceof DecimalFieldValue) {
			BigDecimal bd = ((DecimalFieldValue)value).getValue();
			// The BigDecimal is null for NaN, infinities and other text that BigDecimal rejected,
			// so the double form is written, such as "NaN" or "Infinity".
			if (bd == null)  {
				sb.append(Double.toString(((DecimalFieldValue)value).getFloatValue()));
			} else {
				sb.append(bd.toString());
			}
		} else if (value instanceof BigDecimal) {
			sb.append(new DecimalFieldValue((BigDecimal)value).toString());
		} else if (value instanceof String) {
			// The String passes through the DecimalFieldValue constructor, which strips a suffix.
			// For "1.5d" the BigDecimal 1.5 is built, so "1.5" is written.
			sb.append(new DecimalFieldValue((String)value).toString());
		} else if (value != null) {
			throw new ParserRuntimeException("Raldemex decimal field value cannot be assigned " +
				"from an object of type \"" + value.getClass().toString() +"\"");
		} else {
			sb.append("0.0");
		}
		
	}

	@Override
	public void assertAssignable(Object c, String fieldName) {
		if (c!=null) {
			// Allows the same three classes that internalFormat can write, rather than checking
			// only the declared type class.
			if (! ((c instanceof DecimalFieldValue) || (c instanceof BigDecimal) ||
							(c instanceof String) )) {
				throw new ParserRuntimeException("Invalid value type for \"" 
					+ fieldName + "\".  Expecting type of " 
					+ TYPE.getTypeClass() 
					+ " or java.math.BigDecimal, "
					+ "or java.lang.String, but parameter "
					+ "value type is " + c.getClass().getName());
			}
		}
	}

    @Override
	protected DecimalFieldValue parse(Substring value) throws ParserRuntimeException {
		try {
			// The DecimalFieldValue constructor throws NumberFormatException for text that fits
			// neither BigDecimal, Double nor the NaN and infinity spellings.
			return new DecimalFieldValue(value.toString());
		} catch(NumberFormatException nfe) {
			throw new ParserRuntimeException("DecimalType: invalid decimal value: " + value, nfe);
		}
	}
	@Override
	public DecimalFieldValue parse(String value) throws ParserRuntimeException {
		return parse(new Substring(value));
	}
	
	@Override
	public DecimalFieldValue defaultValue() {
		return new DecimalFieldValue(new BigDecimal("0.0"));
	}

}
