package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * A deserializer of the SOAP encoding mechanism: reads Java values from an EncodingTokenizer.
 */
public interface Deserializer extends javax.xml.rpc.encoding.Deserializer {
    /** The mechanism of encoded deserializers; compared by reference. */
    String MECHANISM_TYPE = Serializer.MECHANISM_TYPE;

    Object deserialize(EncodingTokenizer tokenizer, Class targetClass, DeserializationContext context,
                       DeserializationChain chain) throws MessageProcessingException;

    void init(Configurable config);
}
