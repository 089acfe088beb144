package com.garnetor.util;

import java.util.ArrayList;

/**
 * The default pool: keeps up to size released objects and makes new ones when it is empty.
 */
public class ObjectPool implements Pool
{
	private Factory factory;
	private int size;
	private final ArrayList free = new ArrayList();

	public void init(Factory factory, int size)
	{
		this.factory = factory;
		this.size = size;
	}

	public synchronized Object get()
	{
		if (free.isEmpty())
		{
			return factory.getNewInstance();
		}
		return free.remove(free.size() - 1);
	}

	public synchronized void release(Object o)
	{
		if (o != null && free.size() < size)
		{
			free.add(o);
		}
	}
}
