/*
 * Wraps a PropertiesPrefs object and exposes its properties as an array, a map or a TaggedList,
 * and the provider and serializer settings in this package build on it. Each init replaces the
 * wrapped object, while the setters change the existing one in place.
 */
package com.ixretia.wasp.admin.preferences.security;

import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.PropertyPrefs;
import com.ixretia.wasp.admin.utils.ComparsionHelper;

import java.io.Serializable;
import java.util.Map;

import org.garnetor.wasp.config.Property;
import org.ixretia.wasp.admin.preferences.TaggedList;

public class PropertyHolder implements Serializable{

	/**
	 * Created by the no-argument constructor and replaced by each init.
	 */
	protected PropertiesPrefs properties;
	
	/** Creates a new instance of PropertyHolder */
	public PropertyHolder() {
		properties = new PropertiesPrefs();
	}

	public PropertyHolder (Property [] props){
		init(props);
	}
	
	public PropertyHolder (TaggedList list){
		init(list);
	}
	
	public void init(Property []props){
		properties = new PropertiesPrefs(props);
	}
	
	public void init(TaggedList list){
		properties = new PropertiesPrefs(list);
	}

	protected TaggedList toTaggedList(TaggedList list){
		return properties.toTaggedList(list);
	}

	public Property newProperty() {
		return new PropertyPrefs();
	}

	public Map getPropertiesMap() {
		return properties.getPropertiesMap();
	}
	
	public void setPropertiesMap(Map properties) {
		this.properties.setPropertiesMap(properties);
	}
	
	public Property [] getProperties() {
		return properties.getProperties();
	}
	
	public void setProperties(Property [] properties) {
		this.properties.setProperties(properties);
	}
	
	public int hashCode(){
		return properties==null?0:properties.hashCode();
	}
	
	/**
	 * A null argument fails the instanceof test and yields false; otherwise the two wrapped
	 * property sets are compared through ComparsionHelper.
	 */
	public boolean equals(Object obj){
		if(obj instanceof PropertyHolder){
			return ComparsionHelper.equals(properties, ((PropertyHolder)obj).properties);
		}
		return false;
	}
	
}
