package com.raldemex.util;

/** A runtime exception that can contain another nested exception for the root cause. 
 */
public class CompoundRuntimeException extends RuntimeException {
	protected Throwable nestedException;

	/**
	 * @deprecated Use {@link #CompoundRuntimeException(String)} or {@link #CompoundRuntimeException(Throwable)}
	 */
	@Deprecated
	public CompoundRuntimeException() {
	}
	
	public CompoundRuntimeException(String p) {
		super(p);
	}
	
	public CompoundRuntimeException(Throwable t) {
		super(t);
		nestedException = t;
	}

	public CompoundRuntimeException(String p, Throwable t) {
		super(p);
		nestedException = t;
	}

	public boolean hasNestedException() {
		return nestedException != null;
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
