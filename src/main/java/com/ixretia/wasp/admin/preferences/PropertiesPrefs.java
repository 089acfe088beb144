/*
 * Holds a set of name/value properties in a HashMap and mirrors them into an array of
 * PropertyPrefs. Both can be built from a Property array, from a TaggedList of property
 * structures, or from a plain map. toTaggedList writes the map back as tagged structures. The
 * static toConfigProperties clears the names on a configuration object's existing properties and
 * creates new ones through a PropertiesFactory. Equality and hash code depend only on the map.
 */
package com.ixretia.wasp.admin.preferences;

import com.ixretia.wasp.admin.preferences.dispatch.security.PropertiesFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.config.Property;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class PropertiesPrefs implements Serializable {

	/**
	 * Templates for the tagged form: each list item is a "property" structure with string name and
	 * value fields. The TaggedList constructor and toTaggedList both use them.
	 */
	public static final TaggedValueTempl tvPROPERTY = new TaggedValueTempl("property", TaggedValue.STRUCTURE, "Property");

	public static final TaggedValueTempl tvNAME = new TaggedValueTempl("name", TaggedValue.STRING, "Name");

	public static final TaggedValueTempl tvVALUE = new TaggedValueTempl("value", TaggedValue.STRING, "Value");
	
    /**
     * Keys and values must be Strings, because initArray casts both. Any other type fails with
     * ClassCastException.
     */
    Map properties;

    /**
     * Stays null after the no-arg constructor until setProperties or setPropertiesMap runs.
     */
    Property[] array;

    public PropertiesPrefs() {
    	properties = new HashMap();
    }

    public PropertiesPrefs(Property[] props) {
    	properties = new HashMap();

    	// A later duplicate name overwrites an earlier one, so the array can be shorter than
    	// props. For example, names a, b, a give two entries, and a keeps the second value.
    	for (int i = 0; i < props.length; i++) {
    		properties.put(props[i].getName(), props[i].getValue());
    	}

    	initArray(properties);
    }


    public PropertiesPrefs(TaggedList list) {
    	Iterator it = list.getList().iterator();
    	properties = new HashMap();
		while (it.hasNext()) {
			TaggedValue item = (TaggedValue) it.next();
			TaggedStructure propertyS = (TaggedStructure) item.getValue(tvPROPERTY);
			String name = (String) propertyS.readValue(tvNAME);
			String value = (String) propertyS.readValue(tvVALUE);
			properties.put(name, value);
		}

    	initArray(properties);
    }

    protected void initArray(Map properties) {
    	Set set = properties.entrySet();

    	// Filled in HashMap iteration order, so the element order is unspecified.
    	array = new PropertyPrefs[set.size()];

    	Iterator it = set.iterator();
    	int i = 0;
    	while (it.hasNext()) {
    		Map.Entry entry = (Map.Entry) it.next();
			array[i++] = new PropertyPrefs((String) entry.getKey(), (String) entry.getValue());
    	}
    }

    protected void initMap(Property[] array) {
    	properties = new HashMap();
    	for (int i = 0; i < array.length; i++) {
    		properties.put(array[i].getName(), array[i].getValue());
    	}
    }
    
    public TaggedList toTaggedList(TaggedList list) {
		Iterator it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry item = (Map.Entry) it.next();
			TaggedStructure taggedItem = new TaggedStructure();
			taggedItem.writeValue(tvNAME, item.getKey());
			taggedItem.writeValue(tvVALUE, item.getValue());
			list.add(tvPROPERTY, taggedItem);
		}
		return list;    	
	}

	/**
	 * Returns the live map. Changes made to it do not update the array from getProperties.
	 */
	public Map getPropertiesMap() {
    	return properties;
    }
	
	public void setPropertiesMap(Map properties) {
    	// The map is stored as given, and the array is rebuilt from it right away.
    	this.properties = properties;
    	initArray(properties);
    }
		
	public Property[] getProperties() {
        return array;
    }

    public void setProperties(Property[] array) {
    	// The map is built from the array first, then the caller's array itself is kept. The array
    	// can therefore hold duplicate names that the map has collapsed.
    	initMap(array);
    	this.array = array;
    }

    /**
     * Clears the names of the properties currently attached to a configuration
     * object and creates new properties for the entries of the given map.
     */
    public static Object[] toConfigProperties(PropertiesFactory fact, Object configIface, Map properties) {
        final Property[] oldProperties = fact.getProperties(configIface);
        for (int i = 0; i < oldProperties.length; i++) {
            final Property oldProperty = oldProperties[i];
            oldProperty.setName(null);
        }
        {
        	Set set = properties.entrySet();
        	// One new Property per map entry, in map iteration order. An empty map gives an empty
        	// array, but the old names are still cleared.
        	Property[] result = new Property[set.size()];
        	
        	Iterator it = set.iterator();
        	int i = 0;
        	while (it.hasNext()) {
        		Map.Entry item = (Map.Entry) it.next();
        		Property tmp = fact.createProperty(configIface, (String) item.getKey(), (String) item.getValue());
        		result[i++] = tmp;
        	}

            return result;
        }
    }

    public String toString() {
    	return new StringBuffer().append("Props{").append(properties).append("}").toString();
    }

	public int hashCode() {
		return (properties == null) ? 0: properties.hashCode();
	}
	
	/**
	 * Only the maps are compared and the array field is ignored, so two instances with the same
	 * entries are equal whatever their arrays hold.
	 */
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (o instanceof PropertiesPrefs) {
			PropertiesPrefs tmp = (PropertiesPrefs) o;
			return properties.equals(tmp.properties);
		} else
			return false;
		
	}

}
