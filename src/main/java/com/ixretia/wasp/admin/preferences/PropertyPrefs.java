/*
 * Holds one name/value pair of the admin preferences as a Property. The public fields, the
 * no-argument constructor and the setters let it be filled one field at a time.
 */
package com.ixretia.wasp.admin.preferences;

import java.io.Serializable;

import org.garnetor.wasp.config.Property;

/**
 * A name/value property of the admin preferences.
 */
public class PropertyPrefs implements Property, Serializable {

    public String name;
    public String value;

    public PropertyPrefs() {
    }

    public PropertyPrefs(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
