/*
 * Rebuilds an Iterator or Enumeration from serialized data: the list deserializer of the
 * superclass reads the items into a List, and the result is a view over that list.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * XML deserializer for java.util.Iterator and java.util.Enumeration: reads the Items of a list
 * and walks them.
 */
public class XMLIteratorDeserializer extends XMLListDeserializer {

    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
            Class targetClass, DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {
        List items = (List)super.deserialize(dataTokenizer, currentToken, targetClass, context, chain);
        // Only a target class of exactly Enumeration gets an Enumeration. Any other target class,
        // Iterator included, gets the list's iterator. Either way the caller walks the
        // deserialized items from the first one.
        return targetClass == Enumeration.class ? Collections.enumeration(items) : (Object)items.iterator();
    }
}
