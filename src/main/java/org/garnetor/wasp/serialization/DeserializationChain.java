package org.garnetor.wasp.serialization;

import java.util.NoSuchElementException;

/**
 * A cursor over the deserializers of one class; each deserializer either reads the value or hands
 * it to the next one.
 */
public interface DeserializationChain {
    boolean hasMoreDeserializers();

    javax.xml.rpc.encoding.Deserializer getNextDeserializerAs(String mechanismType)
        throws NoSuchElementException, NoConversionException;

    /** Skips the deserializer (matched by identity) in the rest of this chain. */
    void removeDeserializer(javax.xml.rpc.encoding.Deserializer deserializer);
}
