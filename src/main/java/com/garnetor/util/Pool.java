package com.garnetor.util;

/**
 * A pool of reusable objects made by a factory.
 */
public interface Pool
{
	/**
	 * Makes the objects of a pool.
	 */
	public interface Factory
	{
		public Object getNewInstance();
	}

	/**
	 * Sets the factory and the number of released objects the pool keeps.
	 */
	public void init(Factory factory, int size);

	/**
	 * A released object, or a new one when none is left.
	 */
	public Object get();

	public void release(Object o);
}
