/*
 * Reads of the value and of its class go to the holder. A delivered value enters the holder first
 * and then travels along the chain.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.xml.schema.Type;

/**
 * Sets the value of an href into the holder returned in its place.
 */
public class HolderReference extends AbstractReference {
    private TopLevelReferenceHolder holder;

    public HolderReference(TopLevelReferenceHolder holder, Type schemaType) {
        super(schemaType);
        this.holder = holder;
    }

    public Object getObjectValue() {
        return holder.getObjectValue();
    }

    public void setObjectValue(Object value) {
        // The holder is filled before any chained reference sees the value.
        holder.setObjectValue(value);
        super.setObjectValue(value);
    }

    public Class getValueClass() {
        return holder.getValueClass();
    }
}
