/*
 * Walks an object array by index, with next pointing at the element still to return; remove swaps
 * in a shorter copy, leaving the caller's array untouched.
 */
package com.raldemex.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** An Iterator for use with object arrays.*/
public class ArrayIterator<T> implements Iterator<T>
{
	private T[] array;
	private int next = 0;
	private boolean removed = false;
	
	public ArrayIterator(T[] array) {
		this.array = array;
	}
	
	@Override
	public synchronized boolean hasNext() {		
		return array.length > next;
	}
	
	@Override
	public synchronized T next() {
		removed = false;
		if(hasNext()) {
			return array[next++];
		}
		throw new NoSuchElementException();
	}
	
	@Override
	public synchronized void remove() {
		// Refused before the first next and twice in a row, since only next resets removed.
		if((next==0) || removed) {
			throw new IllegalStateException();
		}					
		
		@SuppressWarnings("unchecked")
		T[] newArray = (T[])new Object[array.length - 1];
		int used = 0;
		
		// Example: length 4, next 2 removes index 1; index 0 is kept, indices 2 to 3 move to 1 to
		// 2, and next becomes 1.
		if(next > 1){
			System.arraycopy(array, 0, newArray, 0, next-1);
			used = next-1;
		}
		
		if(next < array.length){
			System.arraycopy(array, next, newArray, used, array.length - next);
		}
		
		array = newArray;		
		// the element after the removed one is now at the previous position
		next--;
		removed = true;
	}
}
