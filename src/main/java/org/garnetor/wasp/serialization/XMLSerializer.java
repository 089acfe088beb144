package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * A serializer of the literal mechanism "ixretia:xmlser/1.0": writes Java values as XML tokens.
 */
public interface XMLSerializer extends javax.xml.rpc.encoding.Serializer {
    void serialize(TokenWriter writer, Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException;

    void grabReferences(Object data, SerializationContext context, SerializationChain chain)
        throws MessageCreatingException;

    void init(Configurable config);
}
