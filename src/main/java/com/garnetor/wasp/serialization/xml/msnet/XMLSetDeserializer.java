/*
 * Reads a set element whose content is one wrapper element holding repeated item elements, and
 * returns the deserialized items as a Set. The token walk uses
 * SerializationHelper.nextNonWhitespace, whose end-token result stops each stage, while the schema
 * context steps into the wrapper member and then the item member and leaves them in reverse order.
 * Subclasses change only createSetImplementation.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.HashSet;
import java.util.Set;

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
 * XML deserializer for java.util.Set.
 */
public class XMLSetDeserializer implements XMLDeserializer {
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
            Class targetClass, DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {

        Set set = null;
        try {
	        Member setMember = (Member)context.getCurrentSchemaConstruct();

	        // 3 marks an end token
	        if (SerializationHelper.nextNonWhitespace(dataTokenizer) == 3) {
	            throw new MessageProcessingException("<Items> element is expected");
	        }
	
	        // Two rounds of enterCurrentMember and nextMember move the schema position to the
	        // wrapper member and then to the item member shared by every element.
	        SchemaContext.State arrayState = context.enterCurrentMember();
	        context.nextMember();
	        set = createSetImplementation();
	        SchemaContext.State itemState = context.enterCurrentMember();
	        Member itemMember = context.nextMember();
	        itemMember.getName();
	
	        // deserialize each value
	        while (SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
	            SchemaContext.State state = context.putSchemaConstruct(itemMember);
	            Object o = SerializationHelper.deserialize(dataTokenizer, currentToken, Object.class, context);
	            // Set.add drops repeated items under equals and hashCode, so items "a", "a", "b"
	            // give a set of size two.
	            set.add(o);
	            context.leave(state);
	        }
	        context.leave(itemState);
	        // The loop stopped at the wrapper's end token, so the set element's end must come
	        // next; any other token is read only to report its name.
	        if(SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {
	            dataTokenizer.readToken(currentToken);
	            throw new MessageProcessingException("Unexpected token " + currentToken.getLocalName() + ", end token was expected");            
	        }
	        context.leave(arrayState);
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }

        return set;
    }

    /**
     * Returns concrete Set implementation.
     */
    protected Set createSetImplementation() {
        return new HashSet();
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }

}
