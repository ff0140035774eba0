package com.raldemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Utilities for working with java collections.
 * 
 */
public class CollectionUtil
{
	private CollectionUtil()
	{
	}
	
	/**
	 * Extracts a single item from a collection. Used to unwrap polymorphic 
	 * function return values that are collections but expected to be given 
	 * individual items.
	 * <p>
	 * Throws an exception if the collection is not of precisely one item. 
	 * 
	 * @param collection
	 * @return the single item
	 */
	public static <T> T getSingleItem(Iterable<T> collection)
	{
		Iterator<T> it = collection.iterator();
		T result = it.next();
		if (it.hasNext()) {
			throw new RuntimeException("Collection has more elements than expected: "+collection);
		}
		return result;
	}
	
	/**
	 * Returns the first non-null element in this iterable/collection, or null if there is none, or if the input is null.
	 */
	public static <T> T firstNonNull(Iterable<T> i) {
		if (i==null) return null;
		for (T t: i) if (t!=null) return t;
		return null;
	}

	/**
	 * Returns the first non-null element in this stream, or null if there is none, or if the input is null.
	 */
	public static <T> T firstNonNull(Stream<T> s) {
		if (s==null) return null;
		return s
			.filter(x -> x!=null)
			.findFirst().orElse(null);
	}


	/**
	 * Returns the last non-null element in this iterable/collection, or null if there is none, or if the input is null.
	 */
	public static <T> T lastNonNull(Iterable<T> i) {
		if (i==null) return null;
		T r = null;
		for (T t: i) if (t!=null) r=t;
		return r;
	}
	/**
	 * Returns the last non-null element in this stream, or null if there is none, or if the input is null.
	 */
	public static <T> T lastNonNull(Stream<T> s) {
		if (s==null) return null;
		return s
			.filter(x -> x!=null)
			.reduce((a,b)->(b==null?a:b)).orElse(null);
	}

	/**
	 * Returns true if the specified object is in the list specified 
	 * 
	 * @param objToLookFor
	 * @param list
	 * @return true if the object is found
	 */
	public static <T> boolean isInList(T objToLookFor, T... list)
	{
		if (objToLookFor == null) {
			for (T t: list) {
				if (t == null) return true;
			}
		} else {
			for (T t: list) {
				if ((objToLookFor==t) || objToLookFor.equals(t)) return true;
			}
		}
		return false;
	}
	
	
	/**
	 * Returns a new, sorted list created from a given Collection.
	 * 
	 * @param collection the Collection to sort
	 * @return a new, sorted List
	 */
	public static <T extends Comparable<T>> List<T> sortedList(Collection<T> collection)
	{
		List<T> result = new ArrayList<T>(collection);
		Collections.sort(result);
		return result;
	}

	/**
	 * Returns a new list created from the given map entries, sorted by key.
	 * 
	 * @param entries the map entries to sort
	 * @return a new, sorted List
	 */
	public static <K extends Comparable<K>,V> List<Map.Entry<K, V>> sortedMapEntrySet(Collection<Map.Entry<K,V>> entries)
	{
		List<Map.Entry<K, V>> result = new ArrayList<Map.Entry<K,V>>(entries);
		Collections.sort(result,new Comparator<Map.Entry<K,V>>() {
			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
				return o1.getKey().compareTo(o2.getKey());
			}});
		return result;
	}
}
