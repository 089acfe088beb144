package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;

/**
 * A place that receives a value once the multiref it points at has been read.
 */
public interface Reference {
    Type getSchemaType();

    /** Appends a reference that receives the same value. */
    void setNextReference(Reference reference);

    Object getObjectValue();

    void setObjectValue(Object value);

    Class getValueClass();
}
