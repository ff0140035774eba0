/*
 * Holds one compile-time boolean constant, currently false, in an interface.
 */
package com.raldemex.util;

public interface debug {
	public static final boolean build = false;
}
