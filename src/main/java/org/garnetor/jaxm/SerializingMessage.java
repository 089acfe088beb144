package org.garnetor.jaxm;

import javax.xml.soap.SOAPElement;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * Serializes values into SOAP elements and deserializes them back.
 */
public interface SerializingMessage {
    /**
     * A default serialization
     */
    public void serialize(Object source, SOAPElement parent, Member typeInfo, SerializationContext ctx) throws MessageCreatingException;

    /**
     * A default deserialization
     */
    public Object deserialize(SOAPElement source, Class targetType, Member typeInfo, DeserializationContext ctx) throws MessageProcessingException;
}
