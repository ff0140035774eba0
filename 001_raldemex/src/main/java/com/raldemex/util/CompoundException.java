package com.raldemex.util;

/** An exception that can contain another nested exception for the root cause. 
 */
public class CompoundException extends Exception {
	protected Throwable nestedException;

	/**
	 * @deprecated Use {@link #CompoundException(String)} or {@link #CompoundException(Throwable)}
	 */
	@Deprecated
	public CompoundException() {
	}
	
	public CompoundException(String p) {
		super(p);
	}
	
	public CompoundException(Throwable t) {
		super(t);
		nestedException = t;
	}

	public CompoundException(String p, Throwable t) {
		super(p);
		nestedException = t;
	}

	public boolean hasNestedException() {
		return nestedException != null;
	}

	public Throwable getNestedException() {
		return nestedException;
	}

	@Override
	public Throwable getCause() {
		return nestedException;
	}
	
	// if the nested exception is an instance of CompoundException or CompoundRuntimeException then 
	// recursively call getRootCause() until we get a true underlying cause. If this is not possible then 
	// return the nestedException.
	public Throwable getRootCause() {
		if (nestedException == null)
			return this;
		
		if (nestedException instanceof CompoundException)
			return ((CompoundException)nestedException).getRootCause();
		
		if (nestedException instanceof CompoundRuntimeException)
			return ((CompoundRuntimeException)nestedException).getRootCause();
	
		return nestedException;
	}
}
