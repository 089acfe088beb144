/*
 * Writes a List as an element carrying xsi:type, then a wrapper element for the array member, then
 * one element per list item, each serialized by SerializationHelper. grabReferences walks the same
 * schema path beforehand to register the list and every item; a list that is already registered
 * raises an exception, since document/literal output cannot repeat references. Both methods step
 * the context alike: enterCurrentMember and nextMember twice, then leave in reverse order.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * General List serializer.
 */
public class XMLListSerializer implements XMLSerializer {

    /*
	 * Creates the structure
	 * <tag xsi:type="prefix:Type" ...>
	 *  <Items>
	 *   <item>
	 *  ...
	 */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
	        QName memberQName = null;
	        Member listMember;
	        listMember = (Member)context.getCurrentSchemaConstruct();
            memberQName = listMember.getName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            QName schemaTypeQName = context.getCurrentConstructSchemaType().getName();
            String prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());
            // If no prefix is bound to the schema type's namespace, "msn" is bound so the xsi:type
            // value is qualified; a type with local part ListType then reads "msn:ListType".
            if(prefix == null) {
            	prefix = "msn";
            	dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
            }
            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());
	        SchemaContext.State arrayState = context.enterCurrentMember();
	        Member arrayMember = context.nextMember();
            memberQName = arrayMember.getName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
	        SchemaContext.State itemState = context.enterCurrentMember();
	        Member itemMember = context.nextMember();
	        memberQName = itemMember.getName();

	        List list = (List)data;

	        // One Member with the item's name and type is created before the loop and put for
	        // every element, so each item is written under the item element name.
	        Member fakeMember = new Member(memberQName, itemMember.getType());
	        for(Iterator listIter = list.iterator(); listIter.hasNext();) {
	            SchemaContext.State state = context.putSchemaConstruct(fakeMember);	        	
	            SerializationHelper.serialize(dataWriter, listIter.next(), context);
	            context.leave(state);
	        }
	        context.leave(itemState);
	        // Closes the wrapper element; the outer list element is closed by the later leave,
	        // after arrayState is restored.
	        dataWriter.leave();
	        context.leave(arrayState);

            dataWriter.leave();
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        Member member = (Member)context.getCurrentSchemaConstruct();

        // Only a null result lets the walk proceed; any other result means the list was registered
        // before and ends in the exception below.
        if(context.registerReference(data, member.getType()) == null) {
     		List list = (List)data;

        SchemaContext.State arrayState = context.enterCurrentMember();
        context.nextMember();
        SchemaContext.State itemState = context.enterCurrentMember();
        Member itemMember = context.nextMember();

        // Each item registers its own references under the item member, matching the construct
        // serialize puts for it.
        for(Iterator listIter = list.iterator(); listIter.hasNext();) {
            SchemaContext.State state = context.putSchemaConstruct(itemMember);
            SerializationHelper.grabReferences(listIter.next(), context);
            context.leave(state);
        }

        context.leave(itemState);
        context.leave(arrayState);
        } else {
            throw new MessageCreatingException("In document/literal it is not allowed to have multireferences. Data already registered: " + data.getClass().getName());
        }
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
    }
}
