package com.raldemex.util;

/** Thrown if an invalid parameter is passed to TimestampSet. */
public class TimestampSetException extends java.lang.RuntimeException {

	public TimestampSetException(String message) {
		super(message);
	}

	public TimestampSetException(String message, Throwable cause) {
		super(message, cause);
	}

	public TimestampSetException(Throwable cause) {
		super(cause);
	}
	
}
