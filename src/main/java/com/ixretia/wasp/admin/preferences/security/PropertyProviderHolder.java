/*
 * Adds a provider class name to the inherited property set and reads or writes both through a
 * TaggedStructure under the keys properties and providerClass. AccessControllerPrefs and
 * PropertySerializerPrefs extend it and reuse its init, save and comparison logic.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class PropertyProviderHolder extends PropertyHolder implements Serializable, SecurityModuleConfig.UpdateablePolicy{
	
	public static final TaggedValueTempl tvPROVIDER_CLASS = new TaggedValueTempl("providerClass", TaggedValue.STRING, "Implementation of the Provider (class)");	
	public static final TaggedValueTempl tvPROPERTIES = new TaggedValueTempl("properties", TaggedValue.LIST, "Properties"); 

	
	String providerClass;
	
	/** Creates a new instance of PropertyProviderHolder */
	public PropertyProviderHolder() {
	}
	
	public PropertyProviderHolder(String providerClass, Property [] props){
		init(providerClass, props);
	}
	
	public PropertyProviderHolder (TaggedStructure prefs){
		init(prefs);
	}
	
	public void init(String providerClass, Property []props){
		super.init(props);
		this.providerClass = providerClass;
	}

	/**
	 * A missing properties entry keeps the property set made by the implicit superclass
	 * constructor; the provider class is taken as read and cast to String.
	 */
	public void init(TaggedStructure prefs){
		TaggedList tmp = (TaggedList)prefs.readValue(tvPROPERTIES);
		if(tmp != null){
			super.init(tmp);
		}
		providerClass = (String)prefs.readValue(tvPROVIDER_CLASS);		
	}
	
	/**
	 * Writes the same two keys that init(TaggedStructure) reads, so the filled structure can be
	 * passed back to it.
	 */
	public TaggedStructure toTaggedStructure(TaggedStructure prefs){
		TaggedList list = new TaggedList();
		list = super.toTaggedList(list);
		prefs.writeValue(tvPROPERTIES, list);
		prefs.writeValue(tvPROVIDER_CLASS, providerClass);
		return prefs;
	}
	
	public String getProviderClass() {
		return providerClass;
	}
	
	public void setProviderClass(String providerClass) {
		this.providerClass = providerClass;
	}
	
	public String toString(){
		return new StringBuffer()
		.append("P&P(props=")
		.append(properties)
		.append(", class=")
		.append(providerClass)
		.append(")")
		.toString();
	}
	
	/**
	 * Hashes only the provider class; equals also requires equal provider classes, so equal
	 * objects get equal hash codes.
	 */
	public int hashCode(){
		return providerClass==null?0:providerClass.hashCode();
	}
	
	public boolean equals(Object obj){
		if(obj == null) return false;
		if(obj instanceof PropertyProviderHolder){
			PropertyProviderHolder tmp = (PropertyProviderHolder)obj;
			return ComparsionHelper.equals(providerClass, tmp.providerClass) && super.equals(obj);
		}
		return false;
	}
	
}
