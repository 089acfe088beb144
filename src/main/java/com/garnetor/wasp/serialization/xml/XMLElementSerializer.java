package com.garnetor.wasp.serialization.xml;

import com.garnetor.util.xml.DOM2XMLWriter;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.w3c.dom.Element;

/**
 * Accessor for embedding raw document into originating data source. It is usefull if you
 * have data source directly as your object based on DOM API.
 */
public class XMLElementSerializer implements XMLSerializer {

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Output the document specified as java representation directly in plain
     * xml into the receiving TokenWriter.
     *
     * @param dataWriter the writer where the serialized data should be written
     * @param data Element  deserialized java entity to serialize
     * @param context serialization context
     * @param next next serialization chain member in the serialization chain
     * @exception org.garnetor.xmlrpc.MessageCreatingException in case of serialization exception
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException {
        // data must be a DOM Element. The cast sits outside the try, so another type fails with
        // ClassCastException, not MessageCreatingException.
        Element element = (Element) data;
        try {
            // The element is copied as is and the chain is not continued.
            DOM2XMLWriter.writeElement(element, dataWriter);
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * A raw element holds no multirefs, so there is nothing to collect.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain next)
            throws MessageCreatingException {
    }

    public void init(Configurable conf) {
    }

}
