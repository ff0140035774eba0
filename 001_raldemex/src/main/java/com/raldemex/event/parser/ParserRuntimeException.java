/*
 * Unchecked exception that the field types throw when a value's class does not match a field's
 * type, or when text cannot be parsed as that type. Because it extends RuntimeException, callers
 * need not declare it.
 */
package com.raldemex.event.parser;

/**
 * An exception class representing the case where a problem occurs when manipulating 
 * {@link com.raldemex.event.parser} objects.  This class is usually thrown as a result
 * of invoking a setter method on an {@link EventType} thats details are inconsistent
 * with the {@link Field}'s {@link FieldType} definition.  It can also be thrown as the
 * result of some inconsistent or invalid object/string representation of data being parsed. 
 * 
 *
 */

public class ParserRuntimeException extends RuntimeException
{
    /**
     * Explicit serial version, so serialized instances keep a stable class identifier.
     */
    private static final long serialVersionUID = 1L;
    
    
    /**
     * Create an exception with the specified explanatory string message.
     * @param message the exception message.
     */
	public ParserRuntimeException(String message) {
		super(message);		
	}

    /**
     * Create a new exception with the specified explanatory string message and causal throwable.
     * @param message the exception message.
     * @param t the causal throwable (which can be null).
     */
	public ParserRuntimeException(String message,Throwable t) {
		// Keeps the causing throwable, such as a lower-level parse failure, so that its stack
		// trace is reported along with this exception.
		super(message,t);		
	}

    /**
     * Create a new exception with the specified causal throwable.
     * @param t the causal throwable (which can be null).
     */
	public ParserRuntimeException(Throwable t) {
		super(t);		
	}

}
