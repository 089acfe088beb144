/*
 * Delivers the value by calling a one-argument setter on the target through reflection, then
 * passes it along the reference chain.
 */
package com.garnetor.wasp.serialization;

import java.lang.reflect.Method;

import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.xml.schema.Type;

/**
 * Sets the value of an href through a setter of the object that holds it.
 */
public class MethodReference extends AbstractReference {
    private Object target;
    private Method setter;
    private Class valueClass;

    public MethodReference(Type schemaType, Object target, Method setter, Class valueClass) {
        super(schemaType);
        this.target = target;
        this.setter = setter;
        this.valueClass = valueClass;
    }

    public Object getObjectValue() {
        throw new UnsupportedOperationException("not implemented");
    }

    public void setObjectValue(Object value) {
        try {
            // An exception thrown by the setter itself arrives as InvocationTargetException. Like
            // access or argument errors, it is wrapped unchecked and stops delivery to chained
            // references.
            setter.invoke(target, new Object[] { value });
        } catch (Exception e) {
            throw new RuntimeWrappedException(e);
        }
        super.setObjectValue(value);
    }

    public Class getValueClass() {
        return valueClass;
    }
}
