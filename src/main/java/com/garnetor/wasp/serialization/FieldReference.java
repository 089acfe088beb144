/*
 * Writes the delivered value straight into one field of the target by reflection, then passes it
 * along the reference chain.
 */
package com.garnetor.wasp.serialization;

import java.lang.reflect.Field;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.schema.Type;

/**
 * Sets the value of an href into a field of the object that holds it.
 */
public class FieldReference extends AbstractReference {
    private Object target;
    private Field field;
    private Class valueClass;

    public FieldReference(Type schemaType, Object target, Field field, Class valueClass) {
        super(schemaType);
        this.target = target;
        this.field = field;
        this.valueClass = valueClass;
    }

    public Object getObjectValue() {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setObjectValue(Object value) {
        try {
            // A value of the wrong type or an inaccessible field fails here; the exception is
            // wrapped unchecked, and the chained references are never reached.
            field.set(target, value);
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
        super.setObjectValue(value);
    }

    public Class getValueClass() {
        return valueClass;
    }
}
