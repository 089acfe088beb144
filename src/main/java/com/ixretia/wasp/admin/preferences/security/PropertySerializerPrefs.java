/*
 * Describes one property serializer, which is a serializer name on top of the provider class and
 * properties kept by PropertyProviderHolder. PStoreInitParamsPrefs holds a list of these and
 * stores each one as a TaggedStructure built here.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class PropertySerializerPrefs extends PropertyProviderHolder implements Serializable, SecurityModuleConfig.PropertySerializer{
	
	public static final TaggedValueTempl tvSERIALIZER_NAME = new TaggedValueTempl("serializerName", TaggedValue.STRING, "Name of the Serializer"); 
	
	String serializerName;
	
	/** Creates a new instance of PropertySerializerPrefs */
	public PropertySerializerPrefs() {
	}
	
	public PropertySerializerPrefs(SecurityModuleConfig.PropertySerializer conf){
		init(conf);
	}
	
	public PropertySerializerPrefs (TaggedStructure prefs){
		init(prefs);
	}
	
	public void init(SecurityModuleConfig.PropertySerializer conf){
		super.init(conf.getProviderClass(), conf.getProperties());
		serializerName = conf.getSerializerName();
	}
	
	/**
	 * Reuses the superclass reader for properties and providerClass, then reads serializerName
	 * from the same structure.
	 */
	public void init(TaggedStructure prefs){
		super.init(prefs);
		serializerName = (String)prefs.readValue(tvSERIALIZER_NAME);		
	}
	
	/**
	 * Writes the same properties and providerClass keys as the superclass method, plus
	 * serializerName, so init(TaggedStructure) can read all three back.
	 */
	public TaggedStructure toTaggedStructure(TaggedStructure prefs){
		TaggedList list = new TaggedList();
		list = super.toTaggedList(list);
		prefs.writeValue(PropertyProviderHolder.tvPROPERTIES, list);
		prefs.writeValue(PropertyProviderHolder.tvPROVIDER_CLASS, providerClass);
		prefs.writeValue(tvSERIALIZER_NAME, serializerName);
		return prefs;
	}
	
	public String getSerializerName() {
		return serializerName;
	}

	public void setSerializerName(String serializerName) {
		this.serializerName = serializerName;
	}

	public String toString(){
		return 	new StringBuffer()
		.append("PropSer[ps")
		.append(" sname=")
		.append(serializerName)
		.append(", ")
		.append(super.toString())
		.append(" ps]")
		.toString();
	}
	
	/**
	 * Hashes only the name; equals checks the name first, then the provider class and properties
	 * through the superclass chain.
	 */
	public int hashCode(){
		return serializerName==null?0:serializerName.hashCode();
	}
	
	public boolean equals(Object obj){
		if(obj == null) return false;
		if(obj instanceof PropertySerializerPrefs){
			PropertySerializerPrefs tmp = (PropertySerializerPrefs)obj;
			return ComparsionHelper.equals(serializerName, tmp.serializerName) && super.equals(obj);
		}
		return false;
	}	
	
}
