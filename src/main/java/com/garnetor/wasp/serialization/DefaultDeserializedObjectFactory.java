/*
 * Ignores every argument except the target class and builds the object through its no-argument
 * constructor, made accessible so that private constructors work too.
 */
package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Creates the object through the no-argument constructor of its class.
 */
public class DefaultDeserializedObjectFactory implements DeserializedObjectFactory {
    public Object createObject(Class targetClass, Object[] deserializedObjects, int parentIndex, Object reserved,
                               EncodingTokenizer tokenizer) throws MessageProcessingException {
        try {
            java.lang.reflect.Constructor c = targetClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            // A missing constructor, an abstract class and a constructor that throws all end here,
            // reported with the exception's text.
            throw new DeserializationException("Cannot create an instance of " + targetClass.getName() + ": " + e);
        }
    }
}
