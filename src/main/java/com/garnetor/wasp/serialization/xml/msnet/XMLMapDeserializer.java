/*
 * Reads a map element holding two sibling array elements, keys first and values second, and pairs
 * them by position into a Map. deserialize steps the schema context into the map member and calls
 * deserializeArray twice; each call enters the current array member, reads items until an end
 * token, leaves, and advances to the next sibling member so the second call reads the values.
 * Subclasses may change createMapImplementation.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageProcessingException;

public class XMLMapDeserializer  implements XMLDeserializer {
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken,
        Class targetClass, DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException {

        try {
            Member mapMember = (Member)context.getCurrentSchemaConstruct();
            // Moves past whitespace to the keys array; the returned token type is not checked
            // here.
            SerializationHelper.nextNonWhitespace(dataTokenizer);
            SchemaContext.State mapState = context.enterCurrentMember();
            context.nextMember();
            Object[] arrayOfKeys = deserializeArray(dataTokenizer, currentToken, targetClass, context, chain);
            Object[] arrayOfValues = deserializeArray(dataTokenizer, currentToken, targetClass, context, chain);
            context.leave(mapState);

            // Keys and values are paired by index, so the counts must match; three keys and two
            // values fail with "#Keys=3, #Values=2".
            if(arrayOfKeys.length != arrayOfValues.length ) throw new MessageProcessingException("Number of Keys is different from Values. #Keys=" + arrayOfKeys.length + ", #Values=" + arrayOfValues.length);

            Map map = createMapImplementation();
            // Map.put keeps the last value for a repeated key, so the map can hold fewer entries
            // than the arrays.
            for(int i=0;i<arrayOfKeys.length;i++) {
                map.put(arrayOfKeys[i], arrayOfValues[i]);
            }

            return map;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    protected Object[] deserializeArray(Tokenizer dataTokenizer, Token currentToken,
        Class targetClass, DeserializationContext context, DeserializationChain chain)
        throws MessageProcessingException {

        try {
            List valueArray = new ArrayList();
            SchemaContext.State arrayState = context.enterCurrentMember();
            Member member = context.nextMember();
            
            // deserialize each value until the end token (3)
            while(SerializationHelper.nextNonWhitespace(dataTokenizer) != 3) {

                SchemaContext.State itemState = context.putSchemaConstruct(member);
                Object obj = SerializationHelper.deserialize(dataTokenizer, currentToken, Object.class, context);

                valueArray.add(obj);
                context.leave(itemState);
            }

            // Leaving restores the map-level position, and nextMember then moves it from the keys
            // member to the values member for the next call.
            context.leave(arrayState);            
            context.nextMember();
            // skip past the end of the array
            SerializationHelper.nextNonWhitespace(dataTokenizer);

            // An array with no items yields a zero-length array, so two empty arrays give an empty
            // map.
            return valueArray.toArray();
        } catch (Exception e) {
            throw new MessageProcessingException("Exception occured while parsing Map structure", e);
        }
    }

    protected Map createMapImplementation() {
        return new HashMap();
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
