/*
 * Deserializer for Vector; the only behavior it adds is building the list as a Vector.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import java.util.List;
import java.util.Vector;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.XMLDeserializer;

/**
 * A deserializer for {@link java.util.Vector}.
 */
public class XMLVectorDeserializer
    extends XMLListDeserializer
    implements XMLDeserializer
{
    protected List createListImplementation()
    {
        // Returns a new, empty Vector on each call, so no list is shared between results.
        return new Vector();
    }

    public void init(Configurable conf) {
       /* do nothing */
    }
}
