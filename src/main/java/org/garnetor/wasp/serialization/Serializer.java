package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

/**
 * A serializer of the SOAP encoding mechanism: writes Java values through an EncodingTokenWriter.
 */
public interface Serializer extends javax.xml.rpc.encoding.Serializer {
    /** The mechanism of encoded serializers; compared by reference. */
    String MECHANISM_TYPE = "ixretia:encser/1.0";

    void serialize(EncodingTokenWriter writer, Object data, int[] arrayPos, SerializationContext context,
                   SerializationChain chain) throws MessageCreatingException;

    void grabReferences(Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException;

    void init(Configurable config);
}
