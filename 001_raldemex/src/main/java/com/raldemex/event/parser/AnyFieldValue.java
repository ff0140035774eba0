/*
 * Holds an any value as an immutable pair of contained field type and object; a null type marks it
 * empty.
 */
package com.raldemex.event.parser;

/**
 * Object of type any (raw)
 */
public class AnyFieldValue {
	private final FieldType<?> type;
	private final Object value;
	
	public AnyFieldValue(FieldType<?> type, Object o) {
		this.type = type;
		value = o;
	}

	public AnyFieldValue() {
		this(null, null);
	}

	public FieldType<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}
	
	public String toString() {
			if(type == null) {
				return "empty";
			} else {
				// String contents come back raw and unquoted, not through format.
				if( type instanceof StringFieldType) {
					// type is string
					return (String)value;
				} else {
					return type.format(value);
				} 
			}
	}
}
