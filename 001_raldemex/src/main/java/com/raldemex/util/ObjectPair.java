package com.raldemex.util;

/**
 * A simple mutable pair of two objects.
 *
 * @param <A> the type of the first object
 * @param <B> the type of the second object
 */
public class ObjectPair<A, B>
{
	public A object1;
	public B object2;

	public ObjectPair()
	{
	}
}
