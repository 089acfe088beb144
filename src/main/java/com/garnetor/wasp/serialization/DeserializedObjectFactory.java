package com.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Creates the objects that ReflectionDeserializer fills. It may look at the objects being read,
 * the innermost at parentIndex, and at the tokenizer standing on the structure.
 */
public interface DeserializedObjectFactory {
    Object createObject(Class targetClass, Object[] deserializedObjects, int parentIndex, Object reserved,
                        EncodingTokenizer tokenizer) throws MessageProcessingException;
}
