package com.garnetor.wasp.serialization.xml;

import com.garnetor.wasp.serialization.PolymorphismHelper;
import com.garnetor.wasp.serialization.SerializationHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.XMLSerializer;
import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * BasicConstructSerializer is chain processor responsible for
 * creating xml representation from the corresponding java
 * structures.
 */
public class XMLBasicConstructSerializer implements XMLSerializer {

    /**
     * Finds the schema type mapped to a Java class. It is used to detect values whose type is more
     * specific than the declared one.
     */
    PolymorphismHelper helper = new PolymorphismHelper();

    public void init(Configurable conf) {
    }

    public String getMechanismType() {
        return "ixretia:xmlser/1.0";
    }

    /**
     * Serialize the java representation and invoke next serializer in the chain.
     *
     * @param dataWriter the writer where the serialized data should be written
     * @param data deserialized java entity to serialize
     * @param context serialization context
     * @param chain serialization chain
     * @exception org.garnetor.xmlrpc.MessageCreatingException in case of serialization exception
     */
    public void serialize(TokenWriter dataWriter, Object data, SerializationContext context,
            SerializationChain chain) throws MessageCreatingException {
        try {
            if (data == null) {
                // a null member is marked as nil
                if (context.getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER) {
                    Member member = (Member) context.getCurrentSchemaConstruct();
                    // Any other maxOccurs writes nothing for null, so no element appears at all.
                    int maxOccurs = member.getMaxOccurs();
                    // only members with maxOccurs 0 or 1 get a nil element
                    if ((maxOccurs == 0) || (maxOccurs == 1)) {
                        SerializationHelper.writeNil(dataWriter, context.getCurrentConstructName());
                    }
                }
                // A null value outside a member writes nothing.
                return;
            }
            // if we are not recursively processing multirefs just write
            // reference element
            if (!context.isSerializingMultirefs()) {
                // A non-null ref marks a shared object. A reference element is written in place of
                // its content.
                String ref = context.getMultirefRef(data);
                if (ref != null) {
                    SerializationHelper.writeReference(dataWriter, context.getCurrentConstructName(), ref);
                    return;
                }
            }
            // find the type to write into xsi:type attribute
            // first try to get the type of the multiref
            Type polymorphismType = context.getMultirefType(data);
            // if there is no multiref type, take the class's own mapping
            if (polymorphismType == null) {
                polymorphismType = helper.getClassSchemaType(context, data.getClass());
            }
            Type currentType = context.getCurrentConstructSchemaType();
            Type previousType = null;
            // The switch happens only for a different type extended from the declared one. An
            // unrelated type keeps the declared type and the caller's chain.
            if ((polymorphismType != null) && (polymorphismType != currentType)
                                                                                && PolymorphismHelper.isExtendedFrom(polymorphismType, currentType)) {
                previousType = currentType;

                // we have more specific type than one derived from java represention; replace in the context
                context.replaceTopMemberType(polymorphismType);
                // The chain must be replaced by new with more specific type
                chain = context.getSerializationChain(data.getClass());
                // The chain is rebuilt for the runtime class. This step is removed from it so it
                // is not entered again.
                chain.removeSerializer(this);
            }

            try {
                XMLSerializer nextSerializer = (XMLSerializer) chain.getNextSerializerAs("ixretia:xmlser/1.0");
                // Thrown when no further XML serializer exists for this class and construct.
                if (nextSerializer == null) {
                    throw new MessageCreatingException("No serializer found for xml schema " + context.getCurrentSchemaConstruct()
                                                       + ", java class " + data.getClass());
                }
                nextSerializer.serialize(dataWriter, data, context, chain);
            } finally {
                // Runs only after a switch: it releases the chain obtained here and restores the
                // declared type for the following constructs.
                if (previousType != null) {
                    context.releaseSerializationChain(chain);
                    context.replaceTopMemberType(previousType);
                }
            }
        } catch (Exception e) {
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Applies the same polymorphic type switch as serialize before the next serializer collects
     * references from the value.
     */
    public void grabReferences(Object data, SerializationContext context, SerializationChain chain)
            throws MessageCreatingException {
        // Null holds no references, so there is nothing to collect.
        if (data == null) {
            return;
        }
        // check for polymorphism
        // find the type to write into xsi:type attribute
        // first try to get the type of the multiref
        Type polymorphismType = context.getMultirefType(data);
        // if there is no multiref type, take the class's own mapping
        if (polymorphismType == null) {
            polymorphismType = helper.getClassSchemaType(context, data.getClass());
        }
        Type currentType = context.getCurrentConstructSchemaType();
        Type previousType = null;
        if ((polymorphismType != null) && (polymorphismType != context.getCurrentConstructSchemaType())
                                                                                                       && PolymorphismHelper
                                                                                                               .isExtendedFrom(polymorphismType, currentType)) {
            previousType = currentType;
            // we have more specific type than one derived from java represention; replace in the context
            context.replaceTopMemberType(polymorphismType);
            // The chain must be replaced by new with more specific type
            chain = context.getSerializationChain(data.getClass());
            chain.removeSerializer(this);
        }
        try {
            XMLSerializer nextSerializer = (XMLSerializer) chain.getNextSerializerAs("ixretia:xmlser/1.0");
            if (nextSerializer == null) {
                throw new MessageCreatingException("No serializer found for xml schema " + context.getCurrentSchemaConstruct()
                                                   + ", java class " + data.getClass());
            }
            nextSerializer.grabReferences(data, context, chain);
        } finally {
            if (previousType != null) {
                context.releaseSerializationChain(chain);
                context.replaceTopMemberType(previousType);
            }
        }
    }

}
