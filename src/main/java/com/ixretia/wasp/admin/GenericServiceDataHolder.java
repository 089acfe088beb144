/*
 * Mutable holder for one GenericServiceData value, giving typed access plus the untyped Object
 * access and value class that the Holder interface uses.
 */
package com.ixretia.wasp.admin;

import org.garnetor.wasp.Holder;

/**
 * Holder of the structure GenericServiceData
 */
public class GenericServiceDataHolder implements Holder {
    private GenericServiceData value;

    public GenericServiceDataHolder() {
    }

    public GenericServiceDataHolder(GenericServiceData value) {
        this.value = value;
    }

    public GenericServiceData getValue() {
        return value;
    }

    public void setValue(GenericServiceData value) {
        this.value = value;
    }

    public Object getObjectValue() {
        return this.value;
    }

    public void setObjectValue(Object value) {
        // Non-GenericServiceData values fail with ClassCastException; null is stored as is.
        this.value = (GenericServiceData) value;
    }

    public Class getValueClass() {
        return com.ixretia.wasp.admin.GenericServiceData.class;
    }

}
