/*
 * Holds the state of one cyclic format call: the map from each object already written to its
 * index, and the next index to hand out, starting at 0.
 */
package com.raldemex.event.parser;

import java.util.IdentityHashMap;

class FieldTypeFormatHelper {
	/* Used to format cyclic reference graphs */
	private IdentityHashMap<Object, Object> selfRefObjects = new IdentityHashMap<Object, Object>();
	private int selfRefIndex = 0;
	
	public FieldTypeFormatHelper() {
		
	}
	
	public int nextSelfRefIndex() {
		return selfRefIndex++;
	}

	public IdentityHashMap<Object, Object> getSelfRefObjects() {
		return selfRefObjects;
	}
}
