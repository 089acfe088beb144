/*
 * Writes a List as a structure containing one array child, named after the wrapper member, whose
 * items are each serialized through SerializationHelper. The schema context is descended two
 * levels, first into the list's member and then into the wrapper, whose first member describes the
 * items. grabReferences walks the same path ahead of serialization so shared objects are
 * registered, and returns early when the list itself is already registered. Every state entered is
 * left in reverse order before the structure is closed.
 */
package com.garnetor.wasp.serialization.javabuiltin.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.Serializer;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;

public class ListSerializer implements Serializer {
    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        return Serializer.MECHANISM_TYPE;
    }

    public void serialize(EncodingTokenWriter dataWriter, Object data, int[] arrayPos,
                          SerializationContext context, SerializationChain chain)
        throws MessageCreatingException {

        try {
            Member member = (Member)context.getCurrentSchemaConstruct();
            // The multiref id lets a list that is referenced more than once be written as a shared
            // element.
            dataWriter.writeStructureStart(member.getName(), member.getType().getName(), arrayPos,
                    context.getMultirefId(data));
            List list = (List)data;
            SchemaContext.State listState = context.enterCurrentMember();
            member = context.nextMember();

            //a bit hacky solution to bypass wrapper <Items> element
            QName memberName = member.getName();
            SchemaContext.State arrayState = context.enterCurrentMember();
            member = context.nextMember();
            // The array has one dimension equal to the list size; a list of three elements gives
            // dimensions {3}.
            dataWriter.writeArrayStart(memberName, member.getType().getName(), new int[]{list.size()}, arrayPos, null);

            list = (List)data;
            // A new Member with the item member's name and type is pushed for each element and
            // left again after that element is written.
            Member fakeMember = new Member(member.getName(), member.getType());
            for(Iterator listIter = list.iterator(); listIter.hasNext(); )
            {
                SchemaContext.State itemState = context.putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, listIter.next(), arrayPos, context);
                context.leave(itemState);
            }
            dataWriter.writeArrayEnd();

            context.leave(arrayState);
            context.leave(listState);
            dataWriter.writeStructureEnd();
        }
        catch(Exception e)
        {
            throw new MessageCreatingException("Exception occured while serializing List structure", e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain chain) throws MessageCreatingException
    {
        try
        {
            Member member = (Member)context.getCurrentSchemaConstruct();
            // A non-null result means the list was registered before, so its items are not walked
            // a second time.
            if(context.registerReference(data, member.getType()) != null)
                return;

            SchemaContext.State listState = context.enterCurrentMember();
            // Moves to the wrapper member, whose name is not needed here.
            context.nextMember();
            SchemaContext.State arrayState = context.enterCurrentMember();
            member = context.nextMember();
            List list = (List)data;
            for(Iterator listIter = list.iterator(); listIter.hasNext(); )
            {
                SchemaContext.State itemState = context.putSchemaConstruct(member);
                SerializationHelper.grabReferences(listIter.next(), context);
                context.leave(itemState);
            }
            context.leave(arrayState);
            context.leave(listState);
        }
        catch(Exception e)
        {
            throw new MessageCreatingException("Exception occured while registering List structure", e);
        }
    }
}
