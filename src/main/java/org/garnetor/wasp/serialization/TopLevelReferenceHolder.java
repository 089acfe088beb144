package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;

/**
 * Stands in for a value given by an href until the multiref it points at is read; references
 * chained onto it receive the value too.
 */
public class TopLevelReferenceHolder implements Reference {
    private Object value;
    private Class valueClass;
    private Type schemaType;
    private Reference nextReference;

    public TopLevelReferenceHolder(Class valueClass, Type schemaType) {
        this.valueClass = valueClass;
        this.schemaType = schemaType;
    }

    public Type getSchemaType() {
        return schemaType;
    }

    public void setNextReference(Reference nextReference) {
        if (this.nextReference != null) {
            this.nextReference.setNextReference(nextReference);
        } else {
            this.nextReference = nextReference;
        }
    }

    public Object getObjectValue() {
        return value;
    }

    public void setObjectValue(Object value) {
        this.value = value;
        if (nextReference != null) {
            nextReference.setObjectValue(value);
        }
    }

    public Class getValueClass() {
        return valueClass;
    }
}
