/*
 * Writes a Map as a structure holding two arrays, all keys first and then all values, taken from
 * one pass over entrySet so that index i of both arrays comes from the same entry. serializeArray
 * writes one array under the current construct's name and then moves the schema context to the
 * next construct, which is why its second call writes the values. grabReferences walks keys and
 * then values under the same schema path beforehand, and returns early when the map itself is
 * already registered. Any failure in serialize is rethrown as a MessageCreatingException.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class MapSerializer implements Serializer {
    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context, SerializationChain chain)
        throws MessageCreatingException {

        try {
            Map map = (Map)data;
            // The variable serves first as the map size for sizing both arrays and is then reset
            // to act as the fill index.
            int i = map.size();
            Object arrayOfKeys[] = new Object[i];
            Object arrayOfValues[] = new Object[i];
            i = 0;
            for(Iterator iterator = map.entrySet().iterator(); iterator.hasNext();)
            {
                java.util.Map.Entry entry = (java.util.Map.Entry)iterator.next();
                arrayOfKeys[i] = entry.getKey();
                arrayOfValues[i] = entry.getValue();
                i++;
            }

            Member member = (Member)context.getCurrentSchemaConstruct();
            dataWriter.writeStructureStart(member.getName(), member.getType().getName(),
                arrayPos, context.getMultirefId(data));
            SchemaContext.State mapState = context.enterCurrentMember();
            // Positions the context on the keys member; serializeArray reads the current name and
            // member itself, so the result is not used here.
            member = context.nextMember();

            serializeArray(dataWriter, arrayOfKeys, arrayPos, context, chain);
            serializeArray(dataWriter, arrayOfValues, arrayPos, context, chain);

            context.leave(mapState);
            dataWriter.writeStructureEnd();
        }
        catch(Exception e)
        {
            throw new MessageCreatingException("Exception occured while serializing Map structure", e);
        }
    }

    /**
     * Each item is written under a fresh Member copy of the array member's item member, and the
     * context is advanced past this array at the end.
     */
    public void serializeArray(EncodingTokenWriter dataWriter, Object data[],
                          int arrayPos[], SerializationContext context,
                          SerializationChain chain)
        throws MessageCreatingException
    {
        // The array's name is read before entering it, since after descending the current member
        // describes the items.
        QName memberQName = context.getCurrentConstructName();
        SchemaContext.State arrayState = context.enterCurrentMember();
        Member member = context.nextMember();

        dataWriter.writeArrayStart(memberQName, member.getType().getName(),
                new int[] {data.length}, arrayPos, null);

        Member fakeMember = new Member(member.getName(), member.getType());
        for(int i = 0; i < data.length; i++)
        {
            SchemaContext.State itemState = context.putSchemaConstruct(fakeMember);
            SerializationHelper.serialize(dataWriter, data[i], arrayPos, context);
            context.leave(itemState);
        }
        dataWriter.writeArrayEnd();

        context.leave(arrayState);
        // Moving to the next construct lets a following call write the values array.
        context.nextSchemaConstruct();
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException
    {
        Member member = (Member)context.getCurrentSchemaConstruct();
        // A non-null result means the map was registered earlier, so its entries are not walked
        // again.
        if(context.registerReference(data, member.getType()) != null)
            return;

        Map map = (Map)data;
        SchemaContext.State mapState = context.enterCurrentMember();
        member = context.nextMember();

        SchemaContext.State entryState = context.enterCurrentMember();
        member = context.nextMember();
        for(Iterator entryIterator = map.entrySet().iterator(); entryIterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)entryIterator.next();
            // The keys member's item member is reused for every key.
            SchemaContext.State itemState = context.putSchemaConstruct(member);
            SerializationHelper.grabReferences(entry.getKey(), context);
            context.leave(itemState);
        }

        context.leave(entryState);
        // After leaving the keys array, this moves to the values member, matching the
        // nextSchemaConstruct call in serializeArray.
        context.nextMember();
        entryState = context.enterCurrentMember();
        member = context.nextMember();
        for(Iterator entryIterator = map.entrySet().iterator(); entryIterator.hasNext();)
        {
            java.util.Map.Entry entry = (java.util.Map.Entry)entryIterator.next();
            SchemaContext.State itemState = context.putSchemaConstruct(member);
            SerializationHelper.grabReferences(entry.getValue(), context);
            context.leave(itemState);
        }
        context.leave(entryState);
        context.leave(mapState);
    }
}
