/*
 * Reads a list element whose content is one wrapper element holding repeated item elements, and
 * returns the deserialized items as a List in document order.
 * SerializationHelper.nextNonWhitespace drives the token walk, and its end-token result stops each
 * stage, while the schema context steps into the wrapper member and then the item member and
 * leaves each state in reverse order. Subclasses change only createListImplementation.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * XML deserializer for java.util.List.
 */
public class XMLListDeserializer implements XMLDeserializer {
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
            Class targetClass, DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {

        List list = null;
        try {
	        Member listMember = (Member)context.getCurrentSchemaConstruct();

	        // 3 marks an end token
	        if (SerializationHelper.nextNonWhitespace(dataTokenizer) == 3) {
	            throw new MessageProcessingException("<Items> element is expected");
	        }
	
	        // Entering and calling nextMember twice moves the schema position first to the wrapper
	        // member and then to the item member used for every element.
	        SchemaContext.State arrayState = context.enterCurrentMember();
	        context.nextMember();
	        list = createListImplementation();
	        SchemaContext.State itemState = context.enterCurrentMember();
	        Member itemMember = context.nextMember();
	        itemMember.getName();
	
	        // deserialize each value
	        while (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
	            // Pushing the item member makes SerializationHelper pick the item's schema type,
	            // while Object.class leaves the choice of Java class to it.
	            SchemaContext.State state = context.putSchemaConstruct(itemMember);
	            Object o = SerializationHelper.deserialize(dataTokenizer, currentToken, Object.class, context);
	            list.add(o);
	            context.leave(state);
	        }
	        context.leave(itemState);
	        // The wrapper's end token ended the loop, so the list element's own end must follow;
	        // any other token is read only to name it in the error.
	        if(SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
	            dataTokenizer.readToken(currentToken);
	            throw new MessageProcessingException("Unexpected token " + currentToken.getLocalName() + ", end token was expected");            
	        }
	        context.leave(arrayState);
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }

        return list;
    }

    /**
     * Returns concrete List implementation.
     */
    protected List createListImplementation() {
        return new ArrayList();
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
