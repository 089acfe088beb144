package com.garnetor.wasp.serialization.xml.msnet;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

/**
 * Specialized XMLDeserializer for java.util.ArrayList.
 */
public class XMLArrayListDeserializer extends XMLListDeserializer implements XMLDeserializer {

    /**
     * Returns concrete List implementation.
     * @return ArrayList implementation.
     */
    protected List createListImplementation() {
        // Each call returns a new ArrayList, so separately deserialized lists never share one
        // instance.
        return new ArrayList();
    }

    /**
     * There is nothing to configure, because the list type is fixed by createListImplementation.
     */
    public void init(Configurable conf) {
    }
}
