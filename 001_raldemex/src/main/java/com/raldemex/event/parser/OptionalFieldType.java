/*
 * Wraps another field type so that a value may be absent. An absent value is written as optional()
 * and parsed back to null, while a present value is handled by the contained type inside
 * optional(...). The wrapper reports the contained type's Java class as its own, so assignability
 * checks accept the same values as the contained type, plus null. When an event parser is
 * attached, the contained type is also attached and registered, and the shared seen set makes sure
 * each type is visited only once.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field type class for optional fields.
 * <br>Instances of this class can be obtained from {@link FieldTypes#optional(FieldType)}.
 * 
 *
 * @param <T>  The Java class of the value of this field, which is {@link #getTypeClass()}.
 * @see FieldTypes#optional(FieldType)
 */
public class OptionalFieldType<T> extends FieldType<T>
{
	/**
	 * The wrapped type; every present value is parsed and formatted by it.
	 */
	private FieldType<T> containedType;

	OptionalFieldType(FieldType<T> containedType) {
		super("optional",containedType.getTypeClass(),false);
		this.containedType = containedType;
	}
		
	@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Null is the absent case. For example, with a string contained type, a present value is
		// written with the string's own quoting inside optional(...), and null is written as
		// optional().
		if(value!=null) {
			sb.append("optional(");
			containedType.internalFormat(sb, value, fh, cyclicRefs);
			sb.append(")");
		} else {
			sb.append("optional()");
		}
	}

	/**
	 * Called with values that are candidates to be passed to the setters in this field type's classes.  An exception
	 * will be raised if there is some inconsistency in the value and this field type's type.
	 * The <code>param</code> is a value that should agree with the typeClass returned by the getTypeClass()
	 * method of this field type's class.
	 * @param c value
	 * @param fieldName field name to be used in error message if the value isn't valid
	 */
	@Override
	public void assertAssignable(Object c, String fieldName)
	{
		if(c!=null && (!getTypeClass().isAssignableFrom(c.getClass()))) {
			throw new ParserRuntimeException("Invalid value type for \""+fieldName+"\".  Expecting type of "+getTypeClass()+" but parameter value type is "+c.getClass().getName());
		}
	}

	static final Pattern optionalPattern=Pattern.compile("^\\s*optional\\s*\\(");

	@Override
	protected T parse(Substring value) throws ParserRuntimeException {
		// Because of the ^ anchor, find succeeds only when the text starts with optional and an
		// opening parenthesis, with whitespace allowed before and between them.
		Matcher matcher = optionalPattern.matcher(value);
		boolean optionalFound = matcher.find();
		if(optionalFound) {
            // The text after the first opening parenthesis is cut down by nextToken and trimmed.
            // If nothing is left, as for optional(), the absent value null is returned instead of
            // calling the contained type.
            Substring insideOptional = nextToken(value.substring(value.indexOf("(") + 1)).trim();
            if (insideOptional.length() == 0)
                return defaultValue();
            else
                return containedType.parse(insideOptional);
			
		} else {
			throw new ParserRuntimeException("Invalid optional value = \""+value+"\". Value must be in optional() form.");
		}
	}

	@Override
	public T parse(String value) throws ParserRuntimeException {
		return parse(new Substring(value));
	}

	/**
	 * Returns <code>null</code> as the default value of an optional type.
	 */
	@Override
	public T defaultValue() {
		return null;
	}
	
	@Override
	public String getName() {
		// A space is placed before the closing > when the contained type's name itself ends in >,
		// so two closing brackets never appear side by side.
		if(containedType.getName().endsWith(">")) {
			return super.getName()+"<"+containedType+" >";
		} else {
			return super.getName()+"<"+containedType+">";
		}
	}
	
	public FieldType<T> getContainedType() {
		return containedType;
	}
	
	@Override
    public String toString() {
		return super.toString()+"("+containedType+")";
	}
	
	@Override
	void setEventParser(EventParser eventParser, HashSet<FieldType<?>> seenTypes) {
		// The seen set stops endless recursion when types refer to each other; the contained type
		// is attached to the parser before it is registered.
		if(!seenTypes.contains(containedType)) {
			seenTypes.add(containedType);
			containedType.setEventParser(eventParser, seenTypes);
			eventParser.internalRegisterType(containedType);
		}
	}	
}
