package com.garnetor.wasp.serialization.xml;

import com.garnetor.util.ElementHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Raw element (DOM) accessor. Creates DOM representation converted from tokenizer.
 */
public class XMLElementDeserializer implements XMLDeserializer {

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Create DOM representation of the actual element in the tokenizer.
     *
     * @param dataTokenizer the tokenizer which presents the data to deserialize
     * @param currentToken current token within the tokenizer
     * @param targetClass java class of the object to be deserialized, ignored
     * @param context deserialization context
     * @param chain deserialization chain
     * @return deserialized data
     * @exception org.garnetor.xmlrpc.MessageProcessingException in case of deserialization exception
     */
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        // Any failure, including from document creation, surfaces as MessageProcessingException.
        try {
            // Builds the current element into a new empty document. targetClass and the chain are
            // not used, so no later link runs.
            return dataTokenizer.getDOMRepresentation(ElementHelper.createEmptyDocument());
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    public void init(Configurable conf) {
    }

}
