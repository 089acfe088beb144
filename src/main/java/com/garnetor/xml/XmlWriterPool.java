/*
 * Hands out XmlWriter instances from a shared ObjectPool, set up with XmlWriterFactory and 10, and
 * takes them back through releaseXmlWriter.
 */
package com.garnetor.xml;

import com.garnetor.util.ObjectPool;
import com.garnetor.util.Pool;

import java.util.HashMap;

public abstract class XmlWriterPool
{
	static Pool pool = new ObjectPool();
	static 
	{
		pool.init(new XmlWriterFactory(), 10);
	}
	
	static HashMap released = new HashMap();
	
	public static XmlWriter getXmlWriter()
	{
		return (XmlWriter) pool.get();
	}
	
	public synchronized static void releaseXmlWriter(XmlWriter tokenizer)
	{
		pool.release(tokenizer);
	}
	
	static class XmlWriterFactory implements Pool.Factory
	{
		public Object getNewInstance()
		{
			return new XmlWriter();
		}
	}
}
