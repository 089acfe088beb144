/*
 * Reads a map encoded as two parallel arrays, keys first and values second, and returns the map
 * from createMapImplementation. Each array is either read inline by the context's List
 * deserializer or is a multiref reference resolved later through KeysReference or ValuesReference.
 * MapReference holds both arrays and copies them into the map only once both are present and no
 * item placeholders remain outstanding. MapValueReference fills single slots of either array and
 * reduces that outstanding count, so the returned map may stay empty until every reference has
 * been resolved.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.AbstractReference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

public class MapDeserializer implements Deserializer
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
            // The MapReference shares this map, and entries are put into it only when both arrays
            // are complete.
            Map map = createMapImplementation();
            MapReference mapReference = new MapReference(map);
            // This token opens the keys child; unlike the values child, a structure end here is
            // not rejected.
            int token = dataTokenizer.next();
            SchemaContext.State mapState = context.enterCurrentMember();
            Member member = context.nextMember();
            // token 5 is a reference to a multiref element
            if(token == 5)
            {
                KeysReference keysReference = new KeysReference(mapReference, member.getType());
                context.addReference(dataTokenizer.getReference(), keysReference);
            }
            else
            {
                DeserializationChain deserializationChain = context.getDeserializationChain(List.class);
                Deserializer deserializer = (Deserializer)deserializationChain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

                Object result = deserializer.deserialize(dataTokenizer, List.class, context, deserializationChain);
                context.releaseDeserializationChain(deserializationChain);

                mapReference.setKeysArray((List)result);
            }

            // Advances to the second member, which describes the values array.
            member = context.nextMember();
            // token 2 ends the structure
            int valuesToken = dataTokenizer.nextToken();
            if(valuesToken == 2)
                throw new MessageProcessingException("<Values> element is missing.");

            if(valuesToken == 5)
            {
                ValuesReference valuesReference = new ValuesReference(mapReference, member.getType());
                context.addReference(dataTokenizer.getReference(), valuesReference);
            }
            else
            {
                DeserializationChain deserializationChain = context.getDeserializationChain(List.class);
                Deserializer deserializer = (Deserializer)deserializationChain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);

                Object result = deserializer.deserialize(dataTokenizer, List.class, context, deserializationChain);
                context.releaseDeserializationChain(deserializationChain);

                mapReference.setValuesArray((List)result);
            }

            // Consumes the token that closes the map structure.
            dataTokenizer.next();
            context.leave(mapState);
            return map;
        }
        catch(Exception e)
        {
            throw new MessageProcessingException("Exception occured while deserializing Map structure", e);
        }
    }

    /**
     * Subclasses can override this factory to return another Map type.
     */
    protected Map createMapImplementation()
    {
        return new HashMap();
    }

    /**
     * Receives the whole keys array when it was sent as a multiref element.
     */
    public static class KeysReference extends AbstractReference
    {
        static Class objectClass;

        private MapReference mapReference;

        public KeysReference(MapReference mapReference, Type schemaType)
        {
            super(schemaType);
            this.mapReference = mapReference;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        /**
         * The resolved value is expected to be a List; it may itself hold placeholders, which
         * setKeysArray links and counts.
         */
        public void setObjectValue(Object value)
        {
            mapReference.setKeysArray((List)value);
            super.setObjectValue(value);
        }

        public Class getValueClass()
        {
            return objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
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

    /**
     * Receives the whole values array when it was sent as a multiref element.
     */
    public static class ValuesReference extends AbstractReference
    {
        static Class objectClass;

        private MapReference mapReference;

        public ValuesReference(MapReference mapReference, Type schemaType)
        {
            super(schemaType);
            this.mapReference = mapReference;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object value)
        {
            mapReference.setValuesArray((List)value);
            super.setObjectValue(value);
        }

        public Class getValueClass()
        {
            return objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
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

    /**
     * Collects the keys and values arrays for one map and copies them in once nothing is pending.
     */
    public static class MapReference
    {
        private Map map;
        private Object keys[];
        private Object values[];
        /**
         * Counts item placeholders still unresolved across both arrays; copying waits until it
         * returns to zero.
         */
        private int refCount = 0;

        public MapReference(Map map)
        {
            keys = null;
            values = null;
            this.map = map;
        }

        /**
         * Each placeholder in the list gets a MapValueReference for slot i of the new keys array
         * as its next reference and adds one to refCount, while plain items are stored directly.
         */
        public void setKeysArray(List keysList)
        {
            int size = keysList.size();
            keys = new Object[size];
            for(int i = 0; i < size; i++)
            {
                Object item = keysList.get(i);
                if(item instanceof Reference)
                {
                    Reference tempRef = (Reference)item;
                    Reference itemRef = new MapValueReference(this, keys, i, tempRef.getSchemaType());
                    tempRef.setNextReference(itemRef);
                    keys[i] = itemRef;
                    refCount++;
                }
                else
                    keys[i] = item;
            }

            // Tried after each array is set, since either array may arrive last.
            copyEntriesToMap();
        }

        public void setValuesArray(List valuesList)
        {
            int size = valuesList.size();
            values = new Object[size];
            for(int i = 0; i < size; i++)
            {
                Object item = valuesList.get(i);
                if(item instanceof Reference)
                {
                    Reference tempRef = (Reference)item;
                    Reference itemRef = new MapValueReference(this, values, i, tempRef.getSchemaType());
                    tempRef.setNextReference(itemRef);
                    values[i] = itemRef;
                    refCount++;
                }
                else
                    values[i] = item;
            }

            copyEntriesToMap();
        }

        private void referenceOut()
        {
            refCount--;
        }

        /**
         * Example: keys hold one placeholder, so refCount is 1 and nothing is copied when values
         * arrive; when that placeholder resolves refCount becomes 0 and pairs are put by index,
         * keys[i] to values[i], with a later equal key overwriting an earlier one.
         */
        private void copyEntriesToMap()
        {
            if(keys == null || values == null || refCount != 0)
                return;

            for(int i = 0; i < keys.length; i++)
                map.put(keys[i], values[i]);
        }
    }

    /**
     * Placeholder for one slot of the keys or values array of a MapReference.
     */
    public static class MapValueReference extends AbstractReference
    {
        static Class objectClass;

        private MapReference mapReference;
        private Object array[];
        private int pos;

        public MapValueReference(MapReference mapReference, Object array[], int pos, Type schemaType)
        {
            super(schemaType);
            this.mapReference = mapReference;
            this.array = array;
            this.pos = pos;
        }

        public Object getObjectValue()
        {
            throw new UnsupportedOperationException("not implemented");
        }

        public void setObjectValue(Object value)
        {
            // The slot is written before the count is reduced, so the final resolved value is
            // already in the array when copyEntriesToMap runs.
            array[pos] = value;
            super.setObjectValue(value);
            mapReference.referenceOut();
            mapReference.copyEntriesToMap();
        }

        public Class getValueClass()
        {
            return objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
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
