package com.raldemex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;

/**
 * Class to collect utility methods for working with exceptions
 */
public class ExceptionUtil {
	
	
	/**
	 * Returns the current stack trace represented by a new exception.
	 * @param t the thread whose current stack trace is to be returned
	 * @return an exception initialised with the stack trace of the Thread t
	 */
	public static Exception getThreadStackTraceAsException(Thread t)
	{
		Exception e = new Exception("Current stack trace for '"+t.getName()+"'");
		e.setStackTrace(t.getStackTrace());
		return e;
	}
	
	/** Make a correctly formatted <B>multi-line</B> stack trace from an exception.  Returns "&lt;null Throwable&gt;" if t == null. */
	public static String stackTraceFromException(Throwable t) {
		if (t==null) return "<null Throwable>";
		final StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString().replace(NEW_LINE_SEPARATOR, "\n");
	}
	
	final static String NEW_LINE_SEPARATOR = System.getProperty("line.separator");
	
	/** 
	 * Searches a Throwable cause chain for the 
	 * root cause originating from Raldemex code (package starts with 'com.raldemex')
	 * or null if the exception chain does not contain such an exception.
	 * @param t --the 'top'/'parent' Throwable
	 * @return the 'root' 'com.raldemex*' cause (or null)
	 * */
	public static Throwable getRootRaldemexCause(Throwable t) {
		Throwable rootRaldemexCause = null;		
		if (null == t) return null;
		rootRaldemexCause = getRootRaldemexCause(t.getCause());
		
		if (null == rootRaldemexCause) {
			String tPackageName = t.getClass().getPackage().getName();
			if (tPackageName.startsWith("com.raldemex")) {
				rootRaldemexCause = t;
			}		
		}		
		return rootRaldemexCause;
	}
	
	/** Returns a simple message string for a Throwable. Only use for UI; never for logging. */
	public static String getMessageFromException(Throwable t)
	{
		if (t == null) return "<null exception>";
		String result = t.getMessage();
		if (t instanceof UnknownHostException) return "Could not resolve host "+result;
		
		// handle class not found separately to add more info
		if (t instanceof ClassNotFoundException || t instanceof NoClassDefFoundError || t instanceof IndexOutOfBoundsException) {
			return t.getClass().getSimpleName()+": "+result; // these messages don't have the class, so add it to make it easier to read
		}
		
		if (result != null) return result.trim();
		
		// fall back to using nested or class name
		if (t.getCause() instanceof InvocationTargetException || (t.getCause()!=null && t.getCause().getMessage()!=null && t.getCause().getMessage().length()>0)) {
			return  getMessageFromException(t.getCause());
		}
		// Some standard exceptions represent invalid values etc, don't want java.lang. names
		if ( t.getClass().getName().startsWith("java.lang.")) return t.getClass().getSimpleName();
		return t.getClass().getName();
	}
	
	/** Rethrows any Throwable as a RuntimeException, or Error, or rethrows the originally thrown subclass. Should only be used when an error cannot be handled.
	 * @return never returns, but methods calling this can use it as a way to keep compiler happy, e.g. <code>throw ExceptionUtil.propagateException(ex);</code>
	 */
	public static RuntimeException propagateException(Throwable e)
	{
		 if ( e instanceof RuntimeException ) throw (RuntimeException)e;
		 if ( e instanceof Error ) throw (Error)e;
		 throw new RuntimeException(e.getMessage(),e); // wrap checked exceptions
	}
	
}
