/*
 * Writes a Map as an element carrying xsi:type whose content is a keys array element followed by a
 * values array element, each holding one item element per entry. Keys and values are first copied
 * in one pass over entrySet into parallel arrays, so index i in both belongs to the same entry,
 * which the reader pairs by position. serializeArray runs once per array and advances the context
 * to the next sibling member at its end. grabReferences registers the map once and walks keys and
 * then values along the same schema path; a map already registered raises an exception.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageCreatingException;

public class XMLMapSerializer implements XMLSerializer {

    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        try {
            QName memberQName = null;
            String prefix = null;

            Map map = (Map)data;
            // Both arrays are sized from map.size(), and i advances in the loop's update clause,
            // so an empty map gives two zero-length arrays and two empty array elements.
            Object[] arrayOfKeys = new Object[map.size()];
            Object[] arrayOfValues = new Object[map.size()];
            int i = 0;
            Set entries = map.entrySet();

            for(Iterator entryIter = entries.iterator(); entryIter.hasNext(); i++) {
                Map.Entry entry = (Map.Entry)entryIter.next();
                arrayOfKeys[i] = entry.getKey();
                arrayOfValues[i] = entry.getValue();
            }

            SchemaConstruct sc = context.getCurrentSchemaConstruct();
            // Any construct other than a MEMBER is rejected before anything is written to the
            // writer.
            if (sc.getConstructType() != SchemaConstruct.ConstructType.MEMBER) {
                throw new MessageCreatingException("Only elements are supported in XML serialization.");
            }

            Member mapMember = (Member)sc;
            memberQName = mapMember.getName();

            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());
            QName schemaTypeQName = mapMember.getType().getName();
            prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI());

            // With no prefix bound to the type's namespace, "msn" is bound so the xsi:type value
            // is a qualified name, "msn:" followed by the local part.
            if(prefix == null) {
                    prefix = "msn";
                    dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
                }

            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type", prefix + ":" + schemaTypeQName.getLocalPart());

            // Entering the map member and calling nextMember points the context at the keys array
            // member, whose name serializeArray reads first.
            SchemaContext.State mapState = context.enterCurrentMember();
            context.nextMember();

            serializeArray(dataWriter, arrayOfKeys, context, next);
            serializeArray(dataWriter, arrayOfValues, context, next);

            context.leave(mapState);

    		dataWriter.leave();
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    protected void serializeArray(TokenWriter dataWriter, Object[] data, SerializationContext context, SerializationChain next) throws MessageCreatingException {

        try {
            QName memberQName  = context.getCurrentConstructName();
            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());

            SchemaContext.State arrayState = context.enterCurrentMember();
            Member member = context.nextMember();
            // A fresh Member with the item's name and type is put for every element, so each value
            // is written under the item element name.
            Member fakeMember = new Member(member.getName(), member.getType());

            for(int i=0;i<data.length;i++) {

                SchemaContext.State itemState = context.putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, data[i], context);
                context.leave(itemState);
            }

            context.leave(arrayState);
            dataWriter.leave();
            // Advancing here moves from the keys member to the values member, so the second call
            // writes the values array under its own name.
            context.nextSchemaConstruct();
        } catch (Exception e) {
            throw new MessageCreatingException("Exception occured while serializing Map", e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {
        Member member = (Member)context.getCurrentSchemaConstruct();
        // A non-null result means the map was already registered, which ends in the exception
        // below.
        if(context.registerReference(data, member.getType()) == null) {
            Map map = (Map)data;
            SchemaContext.State mapState = context.enterCurrentMember();
            context.nextMember();

            SchemaContext.State entryState = context.enterCurrentMember();
            member = context.nextMember();
            SchemaContext.State itemState;

            Set entries = map.entrySet();
            for(Iterator entryIterator = entries.iterator(); entryIterator.hasNext();) {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                itemState = context.putSchemaConstruct(member);
                SerializationHelper.grabReferences(entry.getKey(), context);
                context.leave(itemState);
            }

            // After the keys pass, leaving and calling nextMember moves the context to the values
            // array member for the second pass.
            context.leave(entryState);
            context.nextMember();

            entryState = context.enterCurrentMember();
            member = context.nextMember();

            // The entry set is walked again so each value registers its references under the
            // values item member.
            entries = map.entrySet();
            for(Iterator entryIterator = entries.iterator(); entryIterator.hasNext();) {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                itemState = context.putSchemaConstruct(member);
                SerializationHelper.grabReferences(entry.getValue(), context);
                context.leave(itemState);
            }
            context.leave(entryState);
            context.leave(mapState);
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
