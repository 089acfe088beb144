package org.garnetor.wasp.serialization;

import org.garnetor.config.Configurable;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * A deserializer of the literal mechanism "ixretia:xmlser/1.0": reads Java values from XML tokens.
 * The token holds the start element the tokenizer stands on.
 */
public interface XMLDeserializer extends javax.xml.rpc.encoding.Deserializer {
    Object deserialize(Tokenizer tokenizer, Token token, Class targetClass, DeserializationContext context,
                       DeserializationChain chain) throws MessageProcessingException;

    void init(Configurable config);
}
