package org.garnetor.wasp.serialization;

import java.util.NoSuchElementException;

/**
 * A cursor over the serializers of one class; each serializer either writes the value or hands
 * it to the next one.
 */
public interface SerializationChain {
    boolean hasMoreSerializers();

    String getNextSerializersType() throws NoSuchElementException;

    javax.xml.rpc.encoding.Serializer getNextSerializerAs(String mechanismType)
        throws NoSuchElementException, NoConversionException;

    Serializer getNextSerializer() throws NoSuchElementException, NoConversionException;

    XMLSerializer getNextXMLSerializer() throws NoSuchElementException, NoConversionException;

    /** Skips the serializer (matched by identity) in the rest of this chain. */
    void removeSerializer(javax.xml.rpc.encoding.Serializer serializer);
}
