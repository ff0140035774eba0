/*
 * Gathers the shared primitive field type instances and factory methods that build sequence,
 * dictionary and optional types from other types. Each constant reuses its type's single TYPE
 * instance, so the same object comes back every time. Each factory call makes a new container type
 * instance.
 */
package com.raldemex.event.parser;

/**
 * Convenience class for constructing the different primitive types and generators for complex types.
 */
public final class FieldTypes
{
	/**
	 * Private so the class is never instantiated.
	 */
	private FieldTypes()
	{
		// nothing
	}

	@SuppressWarnings("javadoc")
	public static final FieldType<Boolean> BOOLEAN = BooleanFieldType.TYPE;
	@SuppressWarnings("javadoc")
	public static final FieldType<DecimalFieldValue> DECIMAL = DecimalFieldType.TYPE;
	@SuppressWarnings("javadoc")
	public static final FieldType<Double> FLOAT = FloatFieldType.TYPE;
	@SuppressWarnings("javadoc")
	public static final FieldType<Long> INTEGER = IntegerFieldType.TYPE;
	@SuppressWarnings("javadoc")
	public static final FieldType<LocationType> LOCATION = LocationFieldType.TYPE;
	@SuppressWarnings("javadoc")
	public static final FieldType<String> STRING = StringFieldType.TYPE;

	/**
	 * Constructs a field type representing a sequence. This should be used in construction of complex types.
	 * @param <E> the base type of the sequence
	 * @param elementType the type of each element in the sequence
	 * @return new field type representing a sequences of the specified base type
	 */
	public static <E> SequenceFieldType<E> sequence(FieldType<E> elementType)
	{
		// A new instance on every call, even for the same element type.
		return new SequenceFieldType<E>(elementType);
	}

	/**
	 * Constructs a field type representing a dictionary. This should be used in construction of complex types.
	 * @param <K> key type
	 * @param <V> value type
	 * @param keyType type of the key
	 * @param valueType type of the value
	 * @return new field type representing a dictionary for specified key/value type 
	 */
	public static <K, V> DictionaryFieldType<K, V> dictionary(FieldType<K> keyType, FieldType<V> valueType)
	{
		return new DictionaryFieldType<K, V>(keyType, valueType);
	}

	/**
	 * Constructs a field type representing an optional field. 
	 * @param <T> possible contained type
	 * @param containedType The type that is possibly contained. Must not be null.
	 * @return new FieldType representing an optional field which contains a type of OptionalFieldType.
	 */
	public static <T> OptionalFieldType<T> optional(FieldType<T> containedType) {
		// This method does no null check on containedType.
		return new OptionalFieldType<T>(containedType);
	}
}
