/*
 * Holds a persistent store's init parameters: a property set plus an ordered list of property
 * serializers, each wrapped as PropertySerializerPrefs. Values come from a
 * SecurityModuleConfig.PStoreInitParams or a TaggedStructure and are written back by
 * toTaggedStructure under the keys properties and propertySerializers. The serializers are kept
 * twice, as a list and as an array, and each init and setter rebuilds one from the other so the
 * two stay in step.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class PStoreInitParamsPrefs extends PropertyHolder implements Serializable, SecurityModuleConfig.PStoreInitParams{
	
	public static final TaggedValueTempl tvPROPERTIES = new TaggedValueTempl("properties", TaggedValue.LIST, "Properties"); 
	public static final TaggedValueTempl tvPROPERTY_SERIALIZERS = new TaggedValueTempl("propertySerializers", TaggedValue.LIST, "Property Serializers");	
	public static final TaggedValueTempl tvPROPERTY_SERIALIZER = new TaggedValueTempl("propertySerializer", TaggedValue.STRUCTURE, "Property Serializer");	
	
	/**
	 * Working list used for saving, printing, hashing and equality; getPropertySerializers hands
	 * out psArray instead.
	 */
	List propertySerializers;
	/**
	 * Array view returned by getPropertySerializers; it stays null after the no-argument
	 * constructor until an init or setter runs.
	 */
	SecurityModuleConfig.PropertySerializer [] psArray;
	
	/** Creates a new instance of PStoreInitParamsPrefs */
	public PStoreInitParamsPrefs() {
		propertySerializers = new LinkedList();
	}
	
	public PStoreInitParamsPrefs(SecurityModuleConfig.PStoreInitParams conf){
		init(conf);
	}
	
	public PStoreInitParamsPrefs(TaggedStructure prefs){
		init(prefs);
	}
	
	/**
	 * Wraps each serializer of the config in a new PropertySerializerPrefs, keeping their order,
	 * then builds the array from that list.
	 */
	public void init(SecurityModuleConfig.PStoreInitParams conf){
		super.init(conf.getProperties());
		SecurityModuleConfig.PropertySerializer [] pSers = conf.getPropertySerializers();
		propertySerializers = new LinkedList();
		for(int i=0; i < pSers.length; i++){
			propertySerializers.add(new PropertySerializerPrefs(pSers[i]));
		}
		initArray(propertySerializers);
	}
	
	public void init(TaggedStructure prefs){
		// A missing properties entry leaves the property set already created by the implicit
		// PropertyHolder constructor.
		TaggedList tmp = (TaggedList)prefs.readValue(tvPROPERTIES);
		if(tmp != null){
			super.init(tmp);
		}
		TaggedList list = (TaggedList)prefs.readValue(tvPROPERTY_SERIALIZERS);
		Iterator it = list.getList().iterator();
		propertySerializers = new LinkedList();
		while(it.hasNext()){
			TaggedValue item = (TaggedValue) it.next();
			// Entries that carry no propertySerializer structure are skipped, so the list can come
			// out shorter than the stored one.
			TaggedStructure tmpS = (TaggedStructure)item.getValue(tvPROPERTY_SERIALIZER);
			if(tmpS != null){
				propertySerializers.add(new PropertySerializerPrefs(tmpS));
			}
		}
		initArray(propertySerializers);
	}
	
	/**
	 * Sizes the array exactly to the list so toArray fills it in place; an empty list gives a
	 * zero-length array.
	 */
	protected void initArray(List sers){
		psArray = new SecurityModuleConfig.PropertySerializer[sers.size()];
		sers.toArray(psArray);
	}
	
	/**
	 * Each serializer is stored as its own TaggedStructure inside the list, the shape that
	 * init(TaggedStructure) reads back.
	 */
	public TaggedStructure toTaggedStructure(TaggedStructure prefs){
		TaggedList list = new TaggedList();
		list = super.toTaggedList(list);
		prefs.writeValue(tvPROPERTIES, list);
		list = new TaggedList();
		Iterator it = propertySerializers.iterator();
		while(it.hasNext()){
			PropertySerializerPrefs item = (PropertySerializerPrefs) it.next();
			TaggedStructure taggedItem = new TaggedStructure();
			taggedItem = item.toTaggedStructure(taggedItem);
			list.add(tvPROPERTY_SERIALIZER, taggedItem);
		}
		prefs.writeValue(tvPROPERTY_SERIALIZERS, list);		
		return prefs;		
	}
	
	public SecurityModuleConfig.PropertySerializer newPropertySerializer() {		
		return new PropertySerializerPrefs();
	}
	
	public List getPropertySerializersList() {
		return propertySerializers;
	}
	
	public void setPropertySerializersList(List propertySerializers) {
		this.propertySerializers = propertySerializers;
		initArray(propertySerializers);
	}
	
	public SecurityModuleConfig.PropertySerializer [] getPropertySerializers() {
		return psArray;
	}
	
	/**
	 * Keeps the given array itself as psArray and copies its elements into a fresh list, the
	 * reverse of setPropertySerializersList.
	 */
	public void setPropertySerializers(SecurityModuleConfig.PropertySerializer [] array) {
		psArray = array;
		propertySerializers = new LinkedList();
		for(int i=0; i<array.length; i++){
			propertySerializers.add(array[i]);
		}
	}
	
	public String toString(){
		return new StringBuffer()
		.append("PStoreIP(props=")
		.append(properties)
		.append(", sers=")
		.append(propertySerializers)
		.append(")")
		.toString();
	}
	
	public int hashCode(){
		return propertySerializers==null?0:propertySerializers.hashCode();
	}
	
	/**
	 * Needs equal serializer lists, compared with ComparsionHelper, and equal properties, checked
	 * by PropertyHolder.equals; hashCode uses only the serializer list, which equal objects share.
	 */
	public boolean equals(Object obj){
		if(obj == null) return false;
		if(obj instanceof PStoreInitParamsPrefs){
			PStoreInitParamsPrefs tmp = (PStoreInitParamsPrefs)obj;
			return ComparsionHelper.equals(propertySerializers, tmp.propertySerializers) && super.equals(obj);
		}
		return false;
	}
	
}
