/*
 * Chains references so that one delivered value reaches each of them. Subclasses store the value
 * in their own target and then call setObjectValue here to pass it on.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.wasp.serialization.Reference;
import org.garnetor.xml.schema.Type;

/**
 * A reference that hands the value, once set, on to the references chained after it.
 */
public abstract class AbstractReference implements Reference {
    private Type schemaType;
    private Reference nextReference;

    public AbstractReference(Type schemaType) {
        this.schemaType = schemaType;
    }

    public Type getSchemaType() {
        return schemaType;
    }

    public void setNextReference(Reference nextReference) {
        // Appends at the tail: after A.setNextReference(B) and A.setNextReference(C), the chain is
        // A, B, C.
        if (this.nextReference != null) {
            this.nextReference.setNextReference(nextReference);
        } else {
            this.nextReference = nextReference;
        }
    }

    public void setObjectValue(Object value) {
        if (nextReference != null) {
            nextReference.setObjectValue(value);
        }
    }
}
