package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.HolderReference;
import com.garnetor.wasp.serialization.SerializationHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Reference accessor for xml tokenizer. The class is responsible for
 * converting multirefs into proper references and returning references
 * as needed.
 */
public class XMLReferenceDeserializer implements XMLDeserializer {

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Deserialize the content.
     *
     * @param dataTokenizer the tokenizer which presents the data to deserialize
     * @param token the actual token
     * @param targetClass java class of the object to be deserialized
     * @param context deserialization context
     * @param chain deserialization chain
     * @return deserialized data
     * @exception org.garnetor.xmlrpc.MessageProcessingException in case of deserialization exception
     */
    public Object deserialize(Tokenizer dataTokenizer, Token token, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        try {
            // first check for reference
            String ref = SerializationHelper.getReference(token);
            if (ref != null) {
                // we have a reference - and it is a multiref related - create multiref
                TopLevelReferenceHolder holder = new TopLevelReferenceHolder(targetClass, context.getCurrentConstructSchemaType());
                context.addReference(ref, new HolderReference(holder, context.getCurrentConstructSchemaType()));
                // skip the element and go to the next one
                dataTokenizer.next();
                return holder;
            }
            // An element without a reference goes down the chain with the same, unconsumed token.
            XMLDeserializer deserializer = (XMLDeserializer) chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            return deserializer.deserialize(dataTokenizer, token, targetClass, context, chain);
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    public void init(Configurable conf) {
    }

}
