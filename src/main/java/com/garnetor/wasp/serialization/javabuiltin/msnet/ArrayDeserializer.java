/*
 * Reads an encoded array element into an ArrayList of its items and returns that list. The
 * component class comes from the element's name and type through BasicConstructDeserializer, and
 * each item is handed to the deserialization chain the context provides for that class. When an
 * item is a multiref reference, a CommonValueReference placeholder is stored at that index and
 * registered with the context, which later fills the slot through setObjectValue. Schema state
 * entered for the array and for each item is left in nested order.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;
import com.garnetor.wasp.serialization.BasicConstructDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class ArrayDeserializer implements Deserializer {
    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass,
                              DeserializationContext context, DeserializationChain chain)
            throws MessageProcessingException {
        List arrayList = new ArrayList();
        Class memberType;
        try {
            // Both the element's own qualified name and its xsi type name are passed, and a schema
            // lookup failure is rethrown wrapped in MessageProcessingException.
            memberType = BasicConstructDeserializer.getArrayComponentClass(
                    dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName(),
                    dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName(),
                    context);
        } catch (SchemaException e) {
            throw new MessageProcessingException(e);
        }
        // The array's member is entered once, and the single member returned by nextMember
        // describes every item, so the same member is reused on each pass of the loop.
        SchemaContext.State arrayState = context.enterCurrentMember();
        Member member = context.nextMember();
        int nextToken;
        // token 2 ends the array structure, token 5 is a reference to a multiref element
        while ((nextToken=dataTokenizer.next())!=2) {
            if (nextToken==5) {
                // The placeholder must be built before it is added, because its constructor
                // records list.size() as its index; with two items already read, pos is 2 and the
                // add below puts it at index 2.
                CommonValueReference valueReference = new CommonValueReference(
                        arrayList, member.getType());
                arrayList.add(valueReference);
                context.addReference(dataTokenizer.getReference(), valueReference);
                continue;
            }
            // The item's member is pushed as the current construct so the nested deserializer sees
            // it, and it is left again only after the item has been added.
            SchemaContext.State itemState = context.putSchemaConstruct(member);

            // A chain is fetched per item for the component class and released right after use.
            DeserializationChain deserializationChain =
                    context.getDeserializationChain(memberType);
            Deserializer deserializer =
                (Deserializer)deserializationChain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
            Object item = deserializer.deserialize(dataTokenizer, memberType,
                    context, deserializationChain);
            context.releaseDeserializationChain(deserializationChain);

            arrayList.add(item);
            context.leave(itemState);
        }

        context.leave(arrayState);
        return arrayList;
    }

    /**
     * Stands in for one array slot until the multiref element it points to has been read.
     */
    public static class CommonValueReference extends AbstractReference {
        private List list;
        private int pos;

        public CommonValueReference(List list, Type schemaType) {
            super(schemaType);
            this.list = list;
            // The index is taken from the list's current size, so the reference has to be appended
            // immediately after construction to sit at this position.
            pos = list.size();
        }

        public Object getObjectValue() {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * Replaces the placeholder at its index; if the list rejects set, it removes and reinserts
         * at the same index so the other items keep their positions.
         */
        public void setObjectValue(Object value) {
            try {
                this.list.set(pos, value);
            } catch (UnsupportedOperationException e) {
                this.list.remove(pos);
                this.list.add(pos, value);
            }
            super.setObjectValue(value);
        }

        /**
         * Items may be of any type, so the value class is Object.
         */
        public Class getValueClass() {
            return Object.class;
        }
    }
}
