/*
 * Stands in for one array slot whose value is still unresolved, typically a multiref target, and
 * fills that slot once the value arrives. setObjectValue writes the value into the array at the
 * stored linear and per-dimension positions through ReflectionDeserializer.addIntoArray, then
 * forwards the same value along a singly linked chain of further references. Reading the value
 * back is not supported; only writing is.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xml.schema.Type;

public class ArrayItemReference implements Reference {

	public ArrayItemReference(Type itemType, Object heldObject, Class referencedClass, int linearPosition, int[]dimensionalPosition, int dims[]) {
		this.heldObject=heldObject;
		this.linearPosition=linearPosition;
		this.dimensionalPosition=dimensionalPosition;
		this.dims=dims;
		this.referencedClass=referencedClass;
		this.itemType=itemType;
	}

	/**
	 * When the held object is an ArrayHolder, the write goes to the array it holds at call time,
	 * not to the holder itself.
	 */
	public void setObjectValue(Object value){
		if (heldObject instanceof ArrayHolder){
			ArrayHolder holder;
			holder=(ArrayHolder)heldObject;
			ReflectionDeserializer.addIntoArray(holder.heldArray,value,linearPosition,dimensionalPosition,dims,true);
		} else {
			ReflectionDeserializer.addIntoArray(heldObject,value,linearPosition,dimensionalPosition,dims,true);
		}
		if (nextReference!=null) nextReference.setObjectValue(value);
	}

	public Class getValueClass(){
		return referencedClass;
	}


	public Object getObjectValue(){
		throw new UnsupportedOperationException("Not supported");
	}

	public Type getSchemaType(){
		return itemType;
	}

	/**
	 * Appends at the tail by recursing down the chain, so references are notified in the order
	 * they were added.
	 */
	public void setNextReference(Reference nextReference){
		if(this.nextReference!=null){
			this.nextReference.setNextReference(nextReference);
		} else {
			this.nextReference=nextReference;}
	}


	private Object heldObject;
	private int linearPosition;
	private int dimensionalPosition[];
	private int dims[];
	private Class referencedClass;
	private Type itemType;
	private Reference nextReference;

	/**
	 * The array is read from here only when setObjectValue runs, so the holder's array can still
	 * be set after this reference is created.
	 */
	public static class ArrayHolder {
		Object heldArray;
	}

}
