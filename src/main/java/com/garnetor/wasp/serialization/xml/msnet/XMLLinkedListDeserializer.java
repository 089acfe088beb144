/*
 * Deserializes a list element into a java.util.LinkedList by overriding only the factory of
 * XMLListDeserializer, whose parsing loop stays unchanged.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.LinkedList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

/**
 * Specialized XMLDeserializer for java.util.LinkedList.
 */
public class XMLLinkedListDeserializer extends XMLListDeserializer implements XMLDeserializer {

    /**
     * Returns concrete List implementation.
     */
    protected List createListImplementation() {
        return new LinkedList();
    }

    public void init(Configurable conf) {
    }
}
