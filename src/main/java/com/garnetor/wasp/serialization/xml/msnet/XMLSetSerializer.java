/*
 * Writes a Java Set as an array-shaped XML element, and walks the same schema shape to collect
 * references before writing. serialize opens the element of the current schema member and tags it
 * with an xsi:type naming the current schema type. It then descends two schema levels, first the
 * array member and then its item member, and writes every set element under the item member's name
 * through SerializationHelper. grabReferences makes the same two-level descent, so both methods
 * need the current construct to be a Member whose type has that nested array and item layout. Each
 * enterCurrentMember state is released with leave, in reverse order.
 */
package com.garnetor.wasp.serialization.xml.msnet;

import com.garnetor.wasp.serialization.SerializationHelper;

import java.util.Iterator;
import java.util.Set;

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
 * A serializer of {@link java.util.Set}. The Set is serialized into
 * a simple array.
 *
 * @mechanismtype ixretia:xmlser/1.0
 */
public class XMLSetSerializer implements XMLSerializer {



    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {

        // write tokens
        QName memberQName = null;
        String id = null;
        String prefix = null;

        try {
            Member setMember = (Member)context.getCurrentSchemaConstruct();
            memberQName = setMember.getName();

            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());

            QName schemaTypeQName = context.getCurrentConstructSchemaType().getName();
            // If no prefix is bound to the type's namespace yet, the fixed prefix "msn" is bound,
            // so the xsi:type value below is a resolvable qualified name; for a local part
            // ArrayOfString it becomes "msn:ArrayOfString".
            if ((prefix = dataWriter.getPrefixForNamespace(schemaTypeQName.getNamespaceURI())) == null) {
                prefix = "msn";
                dataWriter.setPrefixForNamespace(prefix, schemaTypeQName.getNamespaceURI());
            }
            dataWriter.writeAttribute("http://www.w3.org/2001/XMLSchema-instance", "type",  prefix + ":" + schemaTypeQName.getLocalPart());


            // Steps into the set member's type to reach its first child, the array member; this
            // state is restored only after the array element is closed.
            SchemaContext.State arrayState = context.enterCurrentMember();
            Member arrayMember = context.nextMember();
            memberQName = arrayMember.getName();

            dataWriter.enter(memberQName.getNamespaceURI(), memberQName.getLocalPart());

            SchemaContext.State itemState = context.enterCurrentMember();
            Member itemMember = context.nextMember();
            memberQName = itemMember.getName();

            Set set = (Set)data;
            Iterator setIter = set.iterator();

            // Copies the item member's name and type into a new Member that is pushed as the
            // current construct for each element, so every item is written under the item element
            // name.
            Member fakeMember = new Member(memberQName, itemMember.getType());

            // Elements come in the set's own iteration order; an empty set still produces the
            // array element, with no item children.
            while (setIter.hasNext()) {
                Object item = setIter.next();
                SchemaContext.State state = context.putSchemaConstruct(fakeMember);
                SerializationHelper.serialize(dataWriter, item, context);
                context.leave(state);
            }

            // Unwinds in reverse: leave the item level, close the array element, then leave the
            // array level and close the outer element, so context depth and writer depth stay
            // paired.
            context.leave(itemState);
            dataWriter.leave();

            context.leave(arrayState);
            dataWriter.leave();

        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    public void grabReferences(Object data, SerializationContext context, SerializationChain next) throws MessageCreatingException {

        Member member = (Member)context.getCurrentSchemaConstruct();

        // A null from registerReference means the object was not known yet, and only then are its
        // elements visited; a second registration of the same object is rejected, because this
        // style allows no multireferences.
        if(context.registerReference(data, member.getType()) == null) {
            Set set = (Set)data;
            SchemaContext.State arrayState = context.enterCurrentMember();
            // The array member is only stepped over; the elements are visited with its item
            // member.
            context.nextMember();

            SchemaContext.State itemState = context.enterCurrentMember();

            Member itemMember = context.nextMember();
            Iterator setIter = set.iterator();

            while (setIter.hasNext()) {
                SchemaContext.State state = context.putSchemaConstruct(itemMember);
                // Each element is visited with the item member as the current construct, so
                // objects nested in the elements are registered too.
                SerializationHelper.grabReferences(setIter.next(), context);
                context.leave(state);

            }
            context.leave(itemState);
            context.leave(arrayState);
        } else {
            throw new MessageCreatingException("In document/literal it is not allowed to have multireferences. Data already registered: "+ data.getClass().getName());
        }
    }
    
    public String getMechanismType() {
        // Returns the same literal mechanism type as the class doc tag.
        return "ixretia:xmlser/1.0";
    }

    public void init(Configurable conf) {
       // nothing to do
    }

}
