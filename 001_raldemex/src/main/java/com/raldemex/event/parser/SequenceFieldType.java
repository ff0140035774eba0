/*
 * Field type for lists whose elements all share one element type. Formatting writes [a,b,...] and
 * hands each element to the element type. Parsing walks the bracketed text token by token and lets
 * the element type decide where each element ends. A list may contain itself through its element
 * type, so formatting can write @n back-references, and parsing records each new list in the
 * shared objects list before reading its elements. Whether cycles are possible is worked out from
 * the element type, and attaching an event parser also recurses into the element type.
 */
package com.raldemex.event.parser;

import com.raldemex.util.Substring;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Field type class for sequences of values of another field type.  The sequence elements
 * are stored in a list ({@link List}).  
 * 
 * @param <E> The Java class of list values.
 */
public class SequenceFieldType<E> extends FieldType<List<E>>
{
	private FieldType<E> elementType;
	/**
	 * Set by setEventParser and used there to register the element type.
	 */
	private EventParser eventParser;
	
	public SequenceFieldType(FieldType<E> elementType) {
		super("sequence",List.class,false);
		this.elementType=elementType;
	}

	/**
     * {@inheritDoc}
	 * Sequences can contain cycles if their element type can.
	 * @param nodes 
	 */
@Override
	protected boolean dfsVisit(IdentityHashMap<Object,Object> nodes) {
		return elementType.dfsVisit(nodes);
	}
	
	/**
     * {@inheritDoc}
	 * @param nodes 
	 */
@Override
	protected void setCanContainCyclesRec(IdentityHashMap<Object,Object> nodes) {
		// The definition is marked complete before the visited check, so a repeat visit still
		// leaves it set. The nodes map stops endless recursion through element types that refer
		// back to this one.
		completedDefinition = true;
		
		if(nodes.containsKey(this)) {
			return;
		}
		nodes.put(this,true);
		// A fresh map is used for the cycle search, so the visited set of the current walk cannot
		// cut that search short.
		setCanContainCycles(dfsVisit(new IdentityHashMap<Object,Object>()));
		elementType.setCanContainCyclesRec(nodes);
	}

	@Override
	public String getName() {
		if(elementType.getName().endsWith(">")) {
			return super.getName()+"<"+elementType.getName()+" >";
		} else {
			return super.getName()+"<"+elementType.getName()+">";
		}
	}

	public FieldType<E> getElementType() {
		return elementType;
	}
	
	/**
	 * Returns the sequence as an object string in the specified stringification context.
	 */
@SuppressWarnings("unchecked")
@Override
	void internalFormat(StringBuilder sb, Object value, FieldTypeFormatHelper fh, boolean cyclicRefs) {
		if(value instanceof List) {
			if(cyclicRefs) {
				// With cyclic references on, a list that has already been written is written as @
				// plus the index it got the first time. That index is taken before the elements
				// are written, so references to the same list from inside it resolve.
				IdentityHashMap<Object, Object> selfRefObjects=fh.getSelfRefObjects();
				if(selfRefObjects.containsKey(value)) {
					sb.append("@"+selfRefObjects.get(value));
					return;
				}
				selfRefObjects.put(value,fh.nextSelfRefIndex());
			}
			List<? extends Object> seq=(List<? extends Object>)value;
			sb.append('[');
			for(Iterator<? extends Object> i=seq.iterator(); i.hasNext(); ) {
				elementType.internalFormat(sb, i.next(), fh, cyclicRefs);
				if(i.hasNext()) {
					sb.append(',');
				}
			}
			sb.append(']');
		} else {
			// Null, or any value that is not a List, is written as an empty sequence.
			sb.append("[]");
		}
	}

	/**
	 * Called with values that are candidates to be passed to the setters in this field's classes.  An exception
	 * will be raised if the value is not assignable to this field's type class.
	 */
	@Override
	public void assertAssignable(Object c, String fieldName) 
	{
		if(c!=null && (!getTypeClass().isAssignableFrom(c.getClass()))) {
			throw new ParserRuntimeException("Invalid value type for \""+fieldName+"\".  Expecting type of "+getTypeClass()+" but parameter value type is "+c.getClass().getName());
		}
	}

	@Override
	protected List<E> parse(Substring value) throws ParserRuntimeException {
		return parse(value,new ArrayList<AnyFieldValue>());
	}
	
	/**
	 * Creates a sequence of values from the string.  The element type of the sequence must be
	 * capable of parsing a corresponding subportion of the <code>value</code> string.  If
	 * a well formed sequence is not present in <code>value</code> a ParserRuntimeException
	 * will be raised.
	 */
	@Override
	public List<E> parse(String value) throws ParserRuntimeException {
		return parse(new Substring(value));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	List<E> parse(Substring valueString, List<AnyFieldValue> objects) throws ParserRuntimeException {
		Substring value = valueString.trim();
		
		definitionCompleted(); // finalise immutable type
		// A non-null value returned by handleRepetitions is returned as it is, without parsing the
		// text.
		AnyFieldValue anyFieldValue=handleRepetitions(value, objects);
		if(anyFieldValue!=null && anyFieldValue.getValue()!=null) {
			return (List<E>)anyFieldValue.getValue();
		}
		int len=value.length();
		if(len>0 && value.charAt(0)=='[' && value.charAt(len-1)==']') {
			int pos=1;
			List<E> seq=new ArrayList<E>();
			// The new list is added to objects before its elements are parsed, so an element that
			// refers back to this list can find it.
			objects.add(new AnyFieldValue(this,seq));
			// skip whitespace after the opening bracket
			for(;pos<len && Character.isWhitespace(value.charAt(pos));pos++) { /* nothing */ };		
			// The loop stops before the closing bracket. For [1, 2] (len 6): after the token 1,
			// pos moves past the comma and space to 4; after the token 2, pos reaches 6 and the
			// loop ends. For [] (len 2), pos 1 is not below 1, so an empty list is returned.
			while(pos<len-1) {
				Substring token = elementType.nextToken(value.substring(pos));
				seq.add(elementType.parse(token, objects));
				pos+=token.length();
				for(;pos<len && Character.isWhitespace(value.charAt(pos));pos++) { /* nothing */ };		
				pos++; // skip comma
				for(;pos<len && Character.isWhitespace(value.charAt(pos));pos++) { /* nothing */ };		
			}
			return seq;
		} else {
			throw new ParserRuntimeException("SequenceType: no open/close bracket in "+value);
		}		
	}
	
	@Override
    public String toString() {
		return super.toString()+"("+elementType+")";
	}

	/**
	 * Returns a new empty list.
	 */
@Override
	public List<E> defaultValue() {
		// Returns a new list on each call, so changing one default never affects another.
		return new ArrayList<E>();
	}

@Override
	void setEventParser(EventParser eventParser, HashSet<FieldType<?>> seenTypes) {
		this.eventParser = eventParser;
		// As in the other container types, the seen set stops recursion, and the element type is
		// attached to the parser before it is registered.
		if(!seenTypes.contains(elementType)) {
			seenTypes.add(elementType);
			elementType.setEventParser(eventParser, seenTypes);
			this.eventParser.internalRegisterType(elementType);
		}
	}

}
