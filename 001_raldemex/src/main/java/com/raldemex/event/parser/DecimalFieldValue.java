/*
 * Holds one decimal in three forms: BigDecimal, double and text. The String constructor strips a d
 * or f suffix and tries BigDecimal first. It then falls back to Double.parseDouble on the
 * unstripped text, and last to case-insensitive spellings of NaN and infinity. A null BigDecimal
 * marks a value that came from that fallback or from a non-BigDecimal Number. In that case
 * toString writes the double form.
 */
package com.raldemex.event.parser;

import java.math.BigDecimal;

/**
 * The class to hold decimal values returned when a {@link EventParser} 
 * parses an event string that contains decimal fields. 
 * <p>
 * See also {@link DecimalFieldType}.
 * <p>
 * A <code>DecimalFieldValue</code> contains both the value as a
 * <code>double</code> and a BigDecimal so that users can retrieve the
 * representation that is most appropriate for the task they are performing. 
 */
public class DecimalFieldValue {
	/**
	 * This field is null when the value was produced by the double fallback or came from a Number
	 * that is not a BigDecimal.
	 */
	private BigDecimal bigDecimalRep;
	private double floatRep;
	/**
	 * Holds the trimmed input, suffix included, except that the named NaN or infinity spellings
	 * are replaced by Double.toString of the result.
	 */
	private String stringRep;
	private boolean isNaN = false;
	private boolean isInfinity = false;
	public DecimalFieldValue(String value){
		value = value.trim();
		stringRep = value;
		// strip a Java float/double suffix before parsing as a BigDecimal
		if (value.endsWith("d") || value.endsWith("f") ||
				value.endsWith("D") || value.endsWith("F")){
			// For example, "2.5F" becomes "2.5" before the BigDecimal parse, while stringRep stays
			// "2.5F".
			value = value.substring(0, value.length()-1);
		}
		try {
			bigDecimalRep = new BigDecimal(value);
			floatRep = bigDecimalRep.doubleValue();
		} catch(NumberFormatException unrepresentableAsDecimal) {
			bigDecimalRep = null;
			try {
				// Double.parseDouble gets the unstripped text. It accepts forms such as "NaN" and
				// "Infinity" that BigDecimal rejects.
				floatRep = Double.parseDouble(stringRep);
			} catch(NumberFormatException problemParsingDouble) {
				// These spellings are matched regardless of case. For example, "nan" fails
				// Double.parseDouble but gives Double.NaN here, with stringRep "NaN".
				if (value.equalsIgnoreCase("nan")) {
					floatRep = Double.NaN;
				} else if (value.equalsIgnoreCase("-infinity")) {
					floatRep = Double.NEGATIVE_INFINITY;
				} else if (value.equalsIgnoreCase("+infinity") || value.equalsIgnoreCase("infinity")) {
					floatRep = Double.POSITIVE_INFINITY;
				} else {
					// Any other text ends construction with the NumberFormatException from the
					// double parse.
					throw problemParsingDouble;
				}
				stringRep = Double.toString(floatRep);
			}
			// The NaN and infinity flags are set only on this fallback path. A value that
			// BigDecimal accepts leaves both flags false.
			if (Double.isInfinite(floatRep)) {
				isInfinity = true;
			} else if (Double.isNaN(floatRep)) {
				isNaN = true;
			}
		}
	}
	
	public DecimalFieldValue(BigDecimal value) {
		stringRep = value.toString();
		bigDecimalRep = value;
		floatRep = value.doubleValue();
	}

	/**
	 * Only a BigDecimal argument fills bigDecimalRep. Other Number types keep only the double and
	 * text forms.
	 */
	public DecimalFieldValue(Number value) {
		stringRep = value.toString();
		if (value instanceof BigDecimal) {
			bigDecimalRep = (BigDecimal)value;
		}
		floatRep = value.doubleValue();
		if (Double.isInfinite(floatRep)) {
			isInfinity = true;
		} else if (Double.isNaN(floatRep)) {
			isNaN = true;
		}
	}
	
	public BigDecimal getValue() {
		return bigDecimalRep;
	}

	public double getFloatValue() {
		return floatRep;
	}
	
	/**
	 * Returns the string value of the decimal field. 
	 * @return a string representation of the field.
	 */
	public String getStringValue() {
		return stringRep;
	}

	/**
	 * Returns if the field possesses a NAN value;
	 * 
	 * @return indicates whether the field possesses a NAN value.
	 */
	public boolean isNaN() { return isNaN; }
	
	/**
	 * Returns if the field possesses an infinite value;
	 * 
	 * @return indicates whether the field possesses an infinite value.
	 */
	public boolean isInfinity() { return isInfinity; }
	
	/**
	 * The double text is used when no BigDecimal exists. For example, NaN is written as "NaN".
	 */
	@Override
	public String toString(){
		if (bigDecimalRep==null){
			return Double.toString(floatRep);
		}
		return bigDecimalRep.toString();
	}
}
