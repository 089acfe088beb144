/*
 * Reads a list encoded as a wrapper structure whose one child (the <Items> element) holds the
 * items, and returns a new list from createListImplementation. An inline child is read by whatever
 * deserializer the context's chain gives for List, and its items are copied into the new list. A
 * multiref child is instead registered as a ListReference, which appends the items when the
 * context resolves it. Item placeholders found in the temporary list are linked to
 * ListValueReference objects that write into the matching index of the returned list, and any
 * failure is rethrown as a MessageProcessingException.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.Reference;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class ListDeserializer implements Deserializer
{
    public void init(Configurable conf)
    {

    }

    public String getMechanismType()
    {
        return Deserializer.MECHANISM_TYPE;
    }

    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException
    {
        try
        {
            // The first token inside the structure opens the <Items> child; a structure end here
            // means the child is absent.
            int token = dataTokenizer.next();
            // token 2 ends the structure
            if(token == 2)
                throw new MessageProcessingException("<Items> element is missing.");

            List list = null;
            SchemaContext.State listState = context.enterCurrentMember();
            Member member = context.nextMember();

            // token 5 is a reference to a multiref element
            if(token == 5)
            {
                // The list is empty when returned in this branch and is only populated once the
                // context resolves the reference and calls ListReference.setObjectValue.
                list = createListImplementation();
                ListReference listReference = new ListReference(list, member.getType());
                context.addReference(dataTokenizer.getReference(), listReference);
            }
            else
            {
                // Any List deserializer registered with the context may be used here; the result
                // is assumed to be a List.
                DeserializationChain deserializationChain = context.getDeserializationChain(List.class);
                Deserializer deserializer = (Deserializer)deserializationChain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

                Object result = deserializer.deserialize(dataTokenizer, List.class, context, deserializationChain);
                context.releaseDeserializationChain(deserializationChain);

                // Items are copied by index so that position i in the temporary list matches
                // position i in the new list.
                List tempArray  = (List)result;
                list = createListImplementation();
                int size = tempArray.size();
                for(int i = 0; i < size; i++)
                {
                    Object item = tempArray.get(i);
                    if(item instanceof Reference)
                    {
                        Reference tempRef = (Reference)item;
                        // The temporary placeholder gets a ListValueReference for index i of the
                        // returned list as its next reference, and that reference is stored in the
                        // slot meanwhile.
                        Reference itemRef = new ListValueReference(list, i, tempRef.getSchemaType());
                        tempRef.setNextReference(itemRef);
                        list.add(itemRef);
                    }
                    else
                        list.add(item);
                }
            }
            // Consumes the token after the <Items> child, which is expected to close the list
            // structure; its value is not checked.
            dataTokenizer.next();
            context.leave(listState);
            return list;
        }
        catch(Exception e)
        {
            throw new MessageProcessingException("Exception occured while deserializing List structure", e);
        }
    }

    /**
     * Subclasses can override this factory to return another List type; it is used for the list
     * returned in both branches.
     */
    protected List createListImplementation()
    {
        return new ArrayList();
    }

    /**
     * Placeholder for one slot of a list at a fixed index; setting its value overwrites the slot.
     */
    public static class ListValueReference extends AbstractReference
    {
        static Class objectClass;

        private List list;
        private int pos;

        public ListValueReference(List value, int pos, Type schemaType)
        {
            super(schemaType);
            list = value;
            this.pos = pos;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object value)
        {
            try {
                // If set is unsupported, removal and reinsertion at pos keep the surrounding items
                // at their indices.
                list.set(pos, value);
            } catch (UnsupportedOperationException e)
            {
                list.remove(pos);
                list.add(pos, value);
            }
            super.setObjectValue(value);
        }

        public Class getValueClass()
        {
            // The Class object is loaded by name on first call and cached in the static field.
            return objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
        }

        /**
         * A ClassNotFoundException is turned into a NoClassDefFoundError carrying the same
         * message.
         */
        static Class loadClass(String className)
        {
            try
            {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }

    /**
     * Stands for a whole <Items> child sent as a multiref; it holds the list already returned to
     * the caller and fills it once the referenced array is read.
     */
    public static class ListReference extends AbstractReference
    {
        static Class listClass;

        private List list;

        public ListReference(List list, Type schemaType)
        {
            super(schemaType);
            this.list = list;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * The list passed to the constructor is freshly created and empty, so appending in order
         * puts item i at index i, which is the index each ListValueReference is given.
         */
        public void setObjectValue(Object value)
        {
            List addList = (List)value;
            int size = addList.size();
            for(int i = 0; i < size; i++)
            {
                Object item = addList.get(i);
                if(item instanceof Reference)
                {
                    Reference tempRef = (Reference)item;
                    Reference itemRef = new ListValueReference(list, i, tempRef.getSchemaType());
                    tempRef.setNextReference(itemRef);
                    list.add(itemRef);
                }
                else
                    list.add(item);
            }
            super.setObjectValue(value);
        }

        public Class getValueClass()
        {
            return listClass == null ? (listClass = loadClass("java.util.List")) : listClass;
        }

        static Class loadClass(String className)
        {
            try
            {
                return Class.forName(className);
            }
            catch(ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
    }
}
