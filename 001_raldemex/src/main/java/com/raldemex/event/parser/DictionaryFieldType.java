/*
 * Describes dictionaries whose keys and values have their own field types. It formats maps as
 * {key:value,...} and parses that text into an insertion-ordered LinkedHashMap, passing each key
 * and value to those types' nextToken and parse. setCanContainCyclesRec walks the type graph once,
 * recording through dfsVisit whether the key or value type can lead to a cycle. When cyclicRefs is
 * on, formatting writes "@index" for a map it has already written. Parsing adds each new map to
 * the shared objects list before its entries, so handleRepetitions can resolve back-references to
 * it. setEventParser registers the key and value types on the parser, recursing into them.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dictionary field type.
 * <p>
 * A DictionaryField is a {@link FieldType} which represents an associative
 * collection of field value objects with keys and values that have 
 * explicit types.
 * <p>
 * Keys and values can themselves be composite types (other field types 
 * or event types).
 * <p>
 * Dictionary types can contain cycles, i.e. they can be used as part of an
 * event definition that has the dictionary as a field which eventually leads
 * back to the original dictionary field.
 * <p>
 * See {@link #getKeyType()} and {@link #getValueType()} to discover the 
 * associated types.
 *
 * @param <K> the associated key type.
 * @param <V> the associated value type.
 */
public class DictionaryFieldType<K,V> extends FieldType<Map<K,V>> {
	private FieldType<K> keyType;
	private FieldType<V> valueType;
	
	public DictionaryFieldType(FieldType<K> keyType, FieldType<V> valueType) {
		super("dictionary", Map.class, false);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	@Override
	protected void setCanContainCyclesRec (IdentityHashMap<Object, Object> nodes) {				
		// completedDefinition is set before the early return, so the type is marked even when it
		// is reached a second time.
		completedDefinition = true;

		// The identity map of visited types stops the walk from looping forever through types that
		// refer back to this one.
		if (nodes.containsKey(this)){
			return;
		} else {
			nodes.put(this, true);
		}
		
		// dfsVisit gets a fresh map, kept separate from the visited set of this walk.
		setCanContainCycles(dfsVisit(new IdentityHashMap<Object, Object>()));

		keyType.setCanContainCyclesRec(nodes);
		valueType.setCanContainCyclesRec(nodes);
	}
	
	@Override
	protected boolean dfsVisit(IdentityHashMap<Object, Object> nodes) {
		// Short-circuits, so the value type is not searched when the key type already reports
		// true.
		return (keyType.dfsVisit(nodes) || valueType.dfsVisit(nodes));
	}

	/**
	 * Returns the field type of the keys used in this dictionary field type.
	 *
	 * @return the field type for the keys used in this dictionary field type (may be composite).
	 */
	public FieldType<K> getKeyType(){
		return keyType;
	}
	
	/**
	 * Returns the field type of the values used in this dictionary field type.
	 *
	 * @return the field type for the values used in this dictionary field type (may be composite).
	 */	
	public FieldType<V> getValueType(){
		return valueType;
	}
	
	@Override
	public String getName(){
		StringBuilder sb = new StringBuilder();
		sb.append(super.getName());
		sb.append("<");
		sb.append(keyType.getName());
		sb.append(",");
		sb.append(valueType.getName());
		// For example, a dictionary of string to dictionary of string to integer is named
		// "dictionary<string,dictionary<string,integer> >".
		if (valueType.getName().endsWith(">")) {
			// keep nested closing brackets separated
			sb.append(" ");
		}
		sb.append(">");
		return sb.toString();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if (value instanceof Map<?,?>) {
			if (cyclicRefs) {
				// Keyed by identity, not equals, so only the same map object is written as a
				// reference. Equal but separate maps are written in full.
				IdentityHashMap<Object, Object> selfRefObjects = fh.getSelfRefObjects();
				if (selfRefObjects.containsKey(value)) {
					sb.append("@"+selfRefObjects.get(value));
					return;
				} else {
					selfRefObjects.put(value, fh.nextSelfRefIndex());
				}
			}
			
			sb.append("{");
			Map<?,?> dict = (Map<?,?>)value;
			// Entries are written in the map's iteration order, with commas only between them.
			for (Iterator<?> i = dict.entrySet().iterator(); i.hasNext();){
				Map.Entry<?,?> entry = (Map.Entry<?,?>)i.next();
				keyType.internalFormat(sb, entry.getKey(), fh, cyclicRefs);
				sb.append(':');
				valueType.internalFormat(sb, entry.getValue(), fh, cyclicRefs);
				if (i.hasNext()){
					sb.append(',');
				}
			}
			
			sb.append('}');
		} else {
			// Any value that is not a Map, null included, is written as an empty dictionary.
			sb.append("{}");
		}
	}

	
	@Override 
	public void assertAssignable(Object c, String fieldName) {
		if (c!=null) {
			if (! getTypeClass().isAssignableFrom(c.getClass())) {
				throw new ParserRuntimeException("Invalid value type for \"" + fieldName +
					"\".  Expecting type of " + getTypeClass() +
					" but parameter value type is " + c.getClass().getName());
			}
		}
	}
	
	@Override
	protected Map<K,V> parse(Substring value) throws ParserRuntimeException {
		definitionCompleted();
		// Each top-level parse starts a new back-reference list, so references never resolve to
		// objects from an earlier parse.
		return parse(value, new ArrayList<AnyFieldValue>());
	}
	
	
	/**
	 * Returns the token at the start of the given substring that holds a
	 * dictionary value.
	 *
	 * @param restTrimmedValue a substring containing the rest of the event string. 
	 */
	
	@Override
	Substring nextToken(Substring restTrimmedValue){
		Substring positionalToken = handlePositionalToken(restTrimmedValue);
		// When handlePositionalToken yields a token, it is used without scanning.
		if (positionalToken != null) return positionalToken;
		
		int nesting = 0;
		int index = 0;
		boolean inString = false;
		boolean escaped = false;
		int len = restTrimmedValue.length();	
		
		char c;
		// The scan stops at a ',' or ':' that is outside a string and at nesting 0, or when
		// nesting drops below 0, or at the end. For "{1:2},3" the '}' at index 4 closes nesting 1
		// and "{1:2}" is returned. For "12}" the '}' drives nesting to -1 at index 3, so the step
		// back yields "12".
		while (index < len && nesting >= 0 && (!((c = restTrimmedValue.charAt(index)) == ',' || c == ':') || inString || nesting > 0)) {
			if (inString) {
				if (escaped) {
					escaped = false;
				} else {
					// The character after a backslash is skipped, so \" does not end the string.
					if (c == '\\') {
						escaped = true;
					} else if (c == '\"') {
						inString = false;
					}
				}
			} else {
				if (c == '{'){
					nesting += 1;
				} else if (c == '}'){
					if (nesting == 1){
						return restTrimmedValue.substring(0, index+1);
					}
					nesting -= 1;
				} else if (c == '\"'){
					inString = true;
				}
			}
			index++;
		}
		if (nesting < 0){
			// Steps back so that the unmatched closing brace belongs to the enclosing dictionary
			// and not to this token.
			index--;
		}
		
		if(inString) {
			throw new ParserRuntimeException("Unexpected end of String");
		}
		return restTrimmedValue.substring(0,index);
	}
	
	
	/**
	 * Parses a dictionary from its string encoding.
	 * 
	 * Parsing a value for a dictionary field type is a more complicated
	 * process than many others because it is often only possible to
	 * discover where the boundaries of individual element values lie by
	 * processing the complete structure of the encoded field value. 
	 * 
	 * @param valueString the Substring representation of the encoded 
	 * dictionary
	 * @param objects the objects parsed so far, used to resolve back-references
	 * @return the Map which represents the dictionary in memory
	 * @throws ParserRuntimeException 
	 */
	@Override
	@SuppressWarnings("unchecked")
	Map<K,V> parse(Substring valueString, List<AnyFieldValue> objects) throws ParserRuntimeException {
		final Substring value = valueString.trim();
		// If the text is a reference to an object already parsed, that same object is returned and
		// the map is shared.
		AnyFieldValue anyFieldValue = handleRepetitions(value, objects);

		if (anyFieldValue != null && anyFieldValue.getValue() != null){
			return (Map<K,V>)anyFieldValue.getValue();
		}
		final int len = value.length();
	
		if (len>0 && value.charAt(0)=='{' && value.charAt(len-1) == '}'){
			int pos=1; // skip the opening brace
			Map<K,V> dict = new LinkedHashMap<K,V>();
			// register the dictionary before its entries so that back-references can resolve to it
			objects.add(new AnyFieldValue(this, dict));
			while (pos < len && Character.isWhitespace(value.charAt(pos))){
				pos++;
			}
			// The loop stops before the final brace. For "{}" the length is 2 and pos is 1, so an
			// empty map is returned.
			while (pos < len -1){
				Substring token = keyType.nextToken(value.substring(pos));
				K key = keyType.parse(token, objects);
				pos+=token.length();
				while (pos < len && Character.isWhitespace(value.charAt(pos))){
					pos++;
				}
				// The separator is skipped without checking that it really is ':'.
				pos+=1; //skip ':'
				
				while (pos < len && Character.isWhitespace(value.charAt(pos))){
					pos++;
				}
				token = valueType.nextToken(value.substring(pos));
				// A repeated key replaces the earlier value but keeps its original position in the
				// LinkedHashMap.
				dict.put(key, valueType.parse(token, objects));
				pos+=token.length();
				
				while (pos < len && Character.isWhitespace(value.charAt(pos))){
					pos++;
				}
				// Skips the ',' without checking it. After the last entry this moves pos past the
				// closing brace, which ends the loop.
				pos+=1; //skip ','
				while (pos < len && Character.isWhitespace(value.charAt(pos))){
					pos++;
				}
			}	
			
			return dict;
		}
		throw new ParserRuntimeException("DictionaryType: no open/close brace in "+value);
	}
	@Override
	public Map<K,V> parse(String value) throws ParserRuntimeException {
		
		return parse(new Substring(value));
	}

	
	@Override
	public String toString(){
		return new StringBuilder(super.toString()).append("(").append(keyType).append(",").append(valueType).append(")").toString();
	}
	
	@Override
	public Map<K, V> defaultValue() {
		// Each call returns a new empty map, so callers never share a default.
		return new LinkedHashMap<K, V>();
	}

	@Override
	void setEventParser(EventParser eventParser, HashSet<FieldType<?>> seenTypes) {
		setParser(keyType, eventParser, seenTypes);
		setParser(valueType, eventParser, seenTypes);
	}
	
	/**
	 * A type that can contain cycles is recursed into at most once per registration, tracked by
	 * seenTypes, to avoid endless recursion. Other types are always recursed into. Either way, the
	 * type is registered on the parser under its name.
	 */
	private void setParser(FieldType<?> fieldType, EventParser eventParser, HashSet<FieldType<?>> seenTypes) {
		if (fieldType.canContainCycles){
			if (!seenTypes.contains(fieldType)) {
				seenTypes.add(fieldType);
				fieldType.setEventParser(eventParser, seenTypes);
			} 
		} else {
			fieldType.setEventParser(eventParser, seenTypes);	
		}
		eventParser.internalRegisterType(fieldType);
		
	}
}
