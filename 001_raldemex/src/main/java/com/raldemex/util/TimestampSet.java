package com.raldemex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A set of timestamps.
 *
 *  Timestamps are represented by a pair of values: an integer index
 *  and a double representing the time in microseconds.
 *
 *  The set of timestamps is implemented as a HashMap keyed
 *  by the indices, so <code>toString()</code> sorts the indices
 *  to obtain ordered results.
 */
public class TimestampSet implements Iterable<Map.Entry<Integer,Double>>, Map<Integer,Double> {
	// Iaf.

	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_MIN = 1000;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_TRANSPORT_ENTRY = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_TRANSPORT_EXIT = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 249;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_DECODER_ENTRY = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 250;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_DECODER_EXIT = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 499;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_MAPPER_ENTRY = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 500;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_MAPPER_EXIT = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 749;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_RALDEMEX_ENTRY = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 750;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_RALDEMEX_EXIT = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 999;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_IAF_MAX = AP_TIMESTAMP_DOWNSTREAM_IAF_MIN + 999;

	// Sender timestamp (some senders can have more than one timestamp).
	public static final int  AP_TIMESTAMP_DOWNSTREAM_SENDER_MIN = 3000;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_SENDER_MAX = AP_TIMESTAMP_DOWNSTREAM_SENDER_MIN + 999;

	// Correlator Downstream.
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_MIN = 5000;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_INPUT_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_MIN;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_INPUT_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_MIN + 99;
	
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_SERVICE_MONITOR_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_INPUT_MAX + 1;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_SERVICE_MONITOR_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_SERVICE_MONITOR_MIN + 199;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED1_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_SERVICE_MONITOR_MAX + 1;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED1_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED1_MIN + 199;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED2_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED1_MAX + 1;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED2_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED2_MIN + 199;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_APPLICATION_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_RESERVED2_MAX + 1;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_APPLICATION_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_APPLICATION_MIN + 199;
	
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_OUTPUT_MIN = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_APPLICATION_MAX + 1;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_OUTPUT_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_OUTPUT_MIN + 99;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_MAX = AP_TIMESTAMP_DOWNSTREAM_CORRELATOR_OUTPUT_MAX;

	public static final int  AP_TIMESTAMP_DOWNSTREAM_MERGER_MIN = 7000;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_MERGE_MAX = AP_TIMESTAMP_DOWNSTREAM_MERGER_MIN + 999;


	// Client
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CLIENT_MIN = 9000;
	public static final int  AP_TIMESTAMP_DOWNSTREAM_CLIENT_MAX = AP_TIMESTAMP_DOWNSTREAM_CLIENT_MIN + 999;

	// Upstream.

	public static final int  AP_TIMESTAMP_UPSTREAM_CLIENT_MIN = 11000;
	public static final int  AP_TIMESTAMP_UPSTREAM_CLIENT_MAX = AP_TIMESTAMP_UPSTREAM_CLIENT_MIN + 999;

	public static final int  AP_TIMESTAMP_UPSTREAM_SENDER_MIN = 13000;
	public static final int  AP_TIMESTAMP_UPSTREAM_SENDER_MAX = AP_TIMESTAMP_UPSTREAM_SENDER_MIN + 999;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_MIN = 15000;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_INPUT_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_MIN;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_INPUT_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_MIN + 99;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_APPLICATION_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_INPUT_MAX + 1;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_APPLICATION_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_APPLICATION_MIN + 199;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED2_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_APPLICATION_MAX + 1;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED2_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED2_MIN + 199;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED1_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED2_MAX + 1;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED1_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED1_MIN + 199;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_SERVICE_MONITOR_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_RESERVED1_MAX + 1;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_SERVICE_MONITOR_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_SERVICE_MONITOR_MIN + 199;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_OUTPUT_MIN = AP_TIMESTAMP_UPSTREAM_CORRELATOR_SERVICE_MONITOR_MAX + 1;
	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_OUTPUT_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_OUTPUT_MIN + 99;

	public static final int  AP_TIMESTAMP_UPSTREAM_CORRELATOR_MAX = AP_TIMESTAMP_UPSTREAM_CORRELATOR_OUTPUT_MAX;

	public static final int  AP_TIMESTAMP_UPSTREAM_MERGER_MIN = 17000;
	public static final int  AP_TIMESTAMP_UPSTREAM_MERGER_MAX = AP_TIMESTAMP_UPSTREAM_MERGER_MIN + 999;

	// Iaf.

	// The iaf timestamps.
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_MIN = 19000;
	
	// to match downstream
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_RALDEMEX_ENTRY = AP_TIMESTAMP_UPSTREAM_IAF_MIN;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_RALDEMEX_EXIT = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 249;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_MAPPER_ENTRY = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 250;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_MAPPER_EXIT = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 499;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_ENCODER_ENTRY = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 500;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_ENCODER_EXIT = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 749;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_TRANSPORT_ENTRY = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 750;
	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_TRANSPORT_EXIT = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 999;

	public static final int  AP_TIMESTAMP_UPSTREAM_IAF_MAX = AP_TIMESTAMP_UPSTREAM_IAF_MIN + 999;


	private final static Logger logger = Logger.getLogger(TimestampSet.class);

	protected final Map<Integer,Double> map;

	/** Create a timestamp set containing no timestamps. */
	public TimestampSet() {
		map = new HashMap<Integer,Double>();
	}
	
	/**
	 * Create a timestamp set containing a copy of the specified timestamps.
	 * @param m Map
	 */
	public TimestampSet(Map<Integer,Double> m) {
		map = new HashMap<Integer,Double>(m);
	}
	
	public int size() {
		return map.size();
	}

	/** Add a timestamp for the current time, unless one already exists at the specified index. 
	 *  @param index An arbitrary integer designated to identify this timestamp
	 *  @throws TimestampSetException if the index is null */
	public void addNow( Integer index ) throws TimestampSetException {
		Double old = put(index, getMicroTime());
		if (null != old) { 
			logger.warn("Ignoring timestamp addition ("+index+"), timestamp already exists");
			// restore the previous timestamp
			put(index, old);
		}
	}

	/** Add a timestamp for the specified time, unless one already exists at the specified index.
	 *  @param index A unique identifier for this timestamp
	 *  @param theTime A timestamp in microseconds
	 *  @throws TimestampSetException if the index is null
	 * */
	public void addTime( Integer index, Double theTime ) throws TimestampSetException {
		Double old = put(index, theTime);
		if (null != old) {
			logger.warn("Ignoring timestamp addition ("+index+"), timestamp already exists");
			// restore the previous timestamp
			put(index, old);
		}
	}
	
	/** Add a timestamp or replace one if it already exists at the specified index.
	 * 
	 * @param index A unique identifier for this timestamp
	 * @param newTime The new timestamp value in microseconds
	 * @return the old timestamp associated with this index, or null if there wasn't one. 
	 * @deprecated Use {@link #put(Integer, Double)}
	 * @throws TimestampSetException if not a valid index
	 */
	@Deprecated
	public Double replace( Integer index, Double newTime ) throws TimestampSetException {
		return put(index, newTime);
	} 	

	/** Add a timestamp for the current time or replace one if it already exists at the specified index.  
	 *  @param index A unique identifier for this timestamp
	 *  @deprecated Use {@link #putNow(Integer)}
	 *  @throws TimestampSetException if not a valid index */
	@Deprecated
	public void replaceWithNow( Integer index ) throws TimestampSetException {
		put(index, getMicroTime());
	}
	
	/** Add a timestamp for the current time or replace one if it already exists at the specified index.  
	 *  @param index A unique identifier for this timestamp
	 *  @throws TimestampSetException if not a valid index */
	public void putNow( Integer index ) throws TimestampSetException {
		put(index, getMicroTime());
	}

	/** Find the timestamp associated with the specified index
	 *  @param index A unique identifier for this timestamp
	 *  @return timestamp associated with the specified index, or null if not found */
	public Double findTime( Integer index ) {
		return map.get(index);
	}

	/** retrieve and remove a timestamp from the set.
	 *  @param index timestamp to seek and remove
	 *  @return timestamp associated with the specified index, or null if not found 
	 */
	public Double findTimeAndRemove( Integer index ) {
		return map.remove(index);
	}
	
	@Override
	public String toString() {
		// print as a json object
		
		StringBuilder buf = new StringBuilder("{");
		
		// sort so always output in the same order
		List<Integer> indices = new ArrayList<Integer>(keySet());
		Collections.sort(indices);
		
		for (Integer index: indices) {
			buf.append('"'); buf.append(index); buf.append('"');
			buf.append(':');
			Double time = map.get(index);
			if (time == null)
				buf.append("null");
			else 
				buf.append('"').append(time).append('"');
			buf.append(", ");
		}
		if (buf.length() >= 3) buf.setLength(buf.length()-2);
				
		buf.append('}');
		return buf.toString();
	}

	public Iterator<Entry<Integer, Double>> iterator() {
		return map.entrySet().iterator();
	}
	
	public Double put(Integer index, Double time) throws TimestampSetException {
		if (index == null) throw new TimestampSetException("null index specified");
		return map.put(index, time);
	}

	public Set<java.util.Map.Entry<Integer, Double>> entrySet() {
		return map.entrySet();
	}

	public Set<Integer> keySet() {
		return map.keySet();
	}

	public void clear() {
		map.clear();
	}

	public boolean containsKey(Object index) {
		return map.containsKey(index);
	}

	public boolean containsValue(Object time) {
		return map.containsValue(time);
	}

	public Double get(Object index) {
		return map.get(index);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public void putAll(Map<? extends Integer, ? extends Double> m) {
		map.putAll(m);
	}

	public Double remove(Object index) {
		return map.remove(index);
	}

	public Collection<Double> values() {
		return map.values();
	}

	// a single index / time pair
	private static class MapEntryImpl implements Entry<Object,Object> {
		private Object index, time;
		public MapEntryImpl(Integer index, Double time) { this.index = index; this.time = time; }
		
		public boolean equals(Object o) { return false; }
		public int hashCode() {
			if (time == null) return index.hashCode();
			return index.hashCode() ^ time.hashCode();
		}
		public Object getKey() { return index; }
		public Object getValue() { return time; }
		public Object setValue(Object time) { Object last = this.time; this.time = time; return last; }
	}
	
	public static double getMicroTime() {
		return CommonNativeMethods.getMicroTime();
	}
	
	// Holds the indices and times as two parallel arrays
	private static class MapEntryList {
		private Object[] indices, times;
		public MapEntryList(Object[] indices, Object[] times) { 
			this.indices = indices; this.times = times;
		}
		@Override
		public String toString() {
			return "MapEntryList("+Arrays.toString(indices)+" -> "+Arrays.toString(times)+")";
		}
	}
	private MapEntryList getMapEntryArray() {
		int len = map.size();
		Object[] indices = new Object[len];
		Object[] times   = new Object[len];
		int i = 0;
		for (Entry<Integer,Double> entry : map.entrySet()) {
			indices[i] = entry.getKey();
			times[i]   = entry.getValue();
			i++;
		}
		return new MapEntryList(indices, times);
	}
	private TimestampSet(Entry<?,?>[] contents) {
		// unpack from array
		this.map = new HashMap<Integer, Double>();
		for (int i = 0; i < contents.length; i++) {
			put((Integer)contents[i].getKey(), (Double)contents[i].getValue());
		}
	}
	
}
