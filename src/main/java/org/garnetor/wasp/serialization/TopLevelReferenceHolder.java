package org.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.AbstractReference;

import org.garnetor.xml.schema.Type;

/**
 * Stands in for a value given by an href until the multiref it points at is read; references
 * chained onto it receive the value too.
 */
public class TopLevelReferenceHolder extends AbstractReference {
    private Object value;
    private Class valueClass;

    public TopLevelReferenceHolder(Class valueClass, Type schemaType) {
        super(schemaType);
        this.valueClass = valueClass;
    }

    public Object getObjectValue() {
        return value;
    }

    public void setObjectValue(Object value) {
        this.value = value;
        super.setObjectValue(value);
    }

    public Class getValueClass() {
        return valueClass;
    }
}
