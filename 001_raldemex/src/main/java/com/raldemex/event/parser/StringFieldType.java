/*
 * Field type for strings, shared through the single TYPE instance because the constructor is
 * private. Values are written inside double quotes with escaping. They are read back in two steps:
 * nextToken finds the closing quote, then parse strips the quotes and unescapes the text between
 * them.
 */
package com.raldemex.event.parser;

import com.raldemex.util.MonitorScriptUtils;
import com.raldemex.util.Substring;

import java.text.ParseException;

/**
 * Field type class for string field data.
 * 
 * <br> A handle to the type object can be obtained from {@link #TYPE}.
 */
public class StringFieldType extends FieldType<String>
{
	/** A handle to the type object for string fields. */
	public static final StringFieldType TYPE = new StringFieldType();

	private StringFieldType() {
		super("string",String.class,false);
	}

	/**
	 * Returns the string as an object string in the specified stringification context.
	 */	
@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		// Null is written as an empty quoted string; any value that is not a String is rejected
		// rather than converted.
		if(value instanceof String) {
			sb.append('"');
			MonitorScriptUtils.buildEscapedString(sb,(String) value);
			sb.append('"');
		} else if(value!=null) {
			throw new ParserRuntimeException("Raldemex string field value cannot be assigned from an object of type \""+value.getClass().toString()+"\"");
		} else {
			sb.append("\"\"");
		}
	}
	
	@Override
	protected Substring nextToken(Substring restTrimmedValue) {
		// A non-null result from handlePositionalToken is used directly, and the quote scan is
		// skipped.
		Substring positionalToken = handlePositionalToken(restTrimmedValue);
		if (positionalToken != null) return positionalToken;
		int pos=0;
		char prevChar='\0',thisChar='\0';
		boolean outstandingSlash=false;
		int restLength=restTrimmedValue.length();
		
		// drop over the first qoute
		pos++;
		// The scan starts at index 1 because index 0 is taken to be the opening quote.
		for(;pos<restLength;pos++) {
			thisChar= restTrimmedValue.charAt(pos);
			// outstandingSlash flips on each backslash, so a pair of backslashes cancels out. A
			// quote ends the token unless it comes right after an unpaired backslash. For "a\"b"
			// the scan passes \" and stops at the last quote; for "a\\" the two backslashes pair
			// up, so the final quote ends the token.
			if(thisChar=='\\') {
				if(prevChar=='\\' && outstandingSlash) {
					outstandingSlash=false;
				} else {
					outstandingSlash=true;
				}
			} else if(thisChar=='"' && (!outstandingSlash || prevChar!='\\')) {
				// The token includes both the opening and the closing quote.
				return restTrimmedValue.substring(0,pos+1);
			}
			prevChar=thisChar;
		}
		
		// If no closing quote is found, the whole remaining text becomes the token.
		return restTrimmedValue;		
	}

	/**
	 * Called with values that are candidates to be passed to the setters in this class.  An exception
	 * will be raised if there is some inconsistency in the value and this field type's type.
	 * The <code>param</code> is a value that should agree with the typeClass returned by the getTypeClass()
	 * method of this field type's class.
	 */
	@Override
	public void assertAssignable(Object c, String fieldName) 
	{
		if(c!=null && (!getTypeClass().isAssignableFrom(c.getClass()))) {
			throw new ParserRuntimeException("Invalid value type for \""+fieldName+"\".  Expecting type of "+TYPE.getTypeClass()+" but parameter value type is "+c.getClass().getName());
		}
	}

	/**
	 * Parses string fields in the form <tt>"..."</tt>.  If a well formed string 
	 * field is not present in <code>value</code> a ParserRuntimeException will be raised.
	 */
	@Override
	protected String parse(Substring value) throws ParserRuntimeException {
		int len=value.length();
		// len>=2 stops a lone quote from counting as both the opening and the closing quote. Input
		// "hi" with its quotes passes this check, and hi is then unescaped.
		if(len>=2 && value.charAt(0)=='"' && value.charAt(len-1)=='"') {
			try {
				return MonitorScriptUtils.getUnescapedString(value.substring(1,len-1));
			} catch(ParseException pe) {
				// An unescaping failure is turned into a ParserRuntimeException that keeps the
				// message but not the original exception.
				throw new ParserRuntimeException("StringType: "+pe.getMessage());				
			}
		} else {
			throw new ParserRuntimeException("StringType: no quotes around string \""+value+"\"");
		}	
	}

	@Override
	public String parse(String value) throws ParserRuntimeException {
		return parse(new Substring(value));
	}

	/**
	 * Returns an empty string as the default value for a string field.
	 */
@Override
	public String defaultValue() {
		return "";
	}
}
