package com.garnetor.wasp.serialization.xml;

import com.garnetor.debug.Category;
import com.garnetor.wasp.serialization.PolymorphismHelper;
import com.garnetor.wasp.serialization.PrimitiveTypeAccessor;
import com.garnetor.wasp.serialization.SerializationHelper;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.XMLDeserializer;
import org.garnetor.xml.Token;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * BasicConstructDeserializer is the chain processor responsible
 * for creating java representation from the xml source.
 * Before invoking the rest of deserialization chain basic
 * type information is collected from the tokenizer and
 * the DeserializationContext, which is then later used by the rest
 * of body deserializers.
 */
public class XMLBasicConstructDeserializer implements XMLDeserializer {

    /**
     * The category name lacks the XML prefix of the class name, so log settings for this class
     * must use this name.
     */
    private static final Category cat = Category.getCategory("com.garnetor.wasp.serialization.BasicConstructDeserializer");

    /**
     * Resolves xsi:type names that the context does not know into schema types.
     */
    PolymorphismHelper helper = new PolymorphismHelper();

    public String getMechanismType() {
        // Every link in these chains returns this id, and getNextDeserializerAs selects the next
        // link by it.
        return "ixretia:xmlser/1.0";
    }

    /**
     * Deserialize the content.
     *
     * @param dataTokenizer the tokenizer which presents the data to deserialize
     * @param currentToken points to the beginning of the preferred construct
     * @param targetClass java class of the object to be deserialized
     * @param context deserialization context
     * @param chain deserialization chain
     * @return deserialized data
     * @exception org.garnetor.xmlrpc.MessageProcessingException in case of deserialization exception
     */
    public Object deserialize(Tokenizer dataTokenizer, Token currentToken, Class targetClass, DeserializationContext context,
            DeserializationChain chain) throws MessageProcessingException {
        // Every failure is rewrapped as MessageProcessingException, including the one thrown here
        // for an unknown type.
        try {
            // The id is read before the nil check so that a nil element carrying an id still
            // registers a value.
            String id = SerializationHelper.getId(currentToken);
            Type contextType = context.getCurrentConstructSchemaType();
            // check for nil; a member of type kind 19 is not treated as nil here
            if (SerializationHelper.isNil(currentToken)
                                                       && (context.getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER)
                                                       && (contextType.getKind() != Type.COMPLEX_SIMPLE_CONTENT)) {
                // Null is recorded under the id, just as a built value is recorded at the end.
                if (id != null) {
                    context.setReferencedValue(id, null);
                }
                // The nil element is consumed so that the tokenizer ends up past it.
                dataTokenizer.next();
                return null;
            }
            Class tc = null;
            // find the qname of the requested type in the xsi:type attribute values; the xsi:type
            // of the element is not the type of its attributes
            QName typeQName = context.getCurrentConstructType() == SchemaConstruct.ConstructType.MEMBER
                ? SerializationHelper.getXsiType(dataTokenizer, currentToken) : null;
            // True when xsi:type names a type other than the declared one, or when the declared
            // type has no name.
            boolean typeDiffers = false;
            if (typeQName == null) {
                if (contextType != null) {
                    // if we don't have a name in the xsi:type attribute
                    // we will take the name from the element declaration schema type
                    QName tN = contextType.getName();
                    if (tN != null) {
                        typeQName = tN;
                    }
                }
            } else {
                // xsi:type is specified
                QName tN = contextType.getName();
                if (tN != null) {
                    if (!tN.equals(typeQName)) {
                        typeDiffers = true;   // inconsistent xsi:type
                    }
                } else {
                    typeDiffers = true;
                }
            }
            // if the current schema type is different from the xsi:type we will try to load the type
            // from context (loaded contracts)
            if (typeDiffers) {
                Type type = null;
                // Names in the package namespace skip the lookup among loaded contract types and
                // go straight to the generated types.
                if (!"http://garnetor.com/package/".equals(typeQName.getNamespaceURI())) {
                    type = context.getSchemaType(typeQName);
                }
                if (type == null) {
                    type = helper.getGeneratedSchemaType(context, typeQName);
                    if (type == null) {
                        // we did not find the type even in generated types, this is unrecognized deserialization problem
                        throw new MessageProcessingException("Don't have type representation for " + typeQName);
                    }
                }
                // Later chain links read the schema type from the context, so the top member type
                // must carry the xsi:type.
                context.replaceTopMemberType(type);
                contextType = type;
            }
            // This maps the effective schema type (xsi:type or declared) to a class, and gives
            // null if it is unmapped or fails to load.
            tc = getMappingFromTypeRepository(contextType, context);
            // for a target class of Object, try the Garnetor package mapping of the type name
            if ((tc == null) && (targetClass == Object.class)) {
                // If we have an anySimpleType or anyType,
                // check if there is a serialization mapping to an Garnetor specific java type...
                QName n = contextType.getName();
                // This gives null for other namespaces and for ArrayOf names, which leaves
                // targetClass unchanged.
                if (n != null) {
                    tc = getGarnetorMappingClass(n.getNamespaceURI(), n.getLocalPart(), context);
                }
            }
            // ...if not, fall back to original target class, be it a simpleType holder or anySimpleType to java.lang.Object
            boolean releaseChain = false;
            // Only a proper subclass of the requested class replaces it. An equal or unrelated
            // mapping keeps targetClass and the caller's chain.
            if ((tc != null) && (tc != targetClass) && targetClass.isAssignableFrom(tc)) {
                targetClass = tc;
                // This is a new chain for the subclass. This step is removed from it so the type
                // resolution does not run a second time.
                chain = context.getDeserializationChain(targetClass);
                chain.removeDeserializer(this); // this deserializer was already processed
                // Only a chain obtained here is released. The passed-in chain stays with the
                // caller.
                releaseChain = true;
            }
            // continue with the deserialization process
            XMLDeserializer deserializer = (XMLDeserializer) chain.getNextDeserializerAs("ixretia:xmlser/1.0");
            // The same token is passed on, because this step reads attributes without consuming
            // the element.
            Object ret;
            try {
                ret = deserializer.deserialize(dataTokenizer, currentToken, targetClass, context, chain);
            } finally {
                if (releaseChain) {
                    context.releaseDeserializationChain(chain);
                }
            }
            // Registered only after the value is fully built, so references to this id get the
            // result.
            if (id != null) {
                context.setReferencedValue(id, ret);
            }
            return ret;
        } catch (Exception e) {
            throw new MessageProcessingException(e);
        }
    }

    /**
     * Returns the class named by the local part of a package-namespace type, loaded without
     * initialization. A load failure is logged and gives null.
     */
    private static Class getGarnetorMappingClass(String typeNamespaceURI, String typeLocalPart, DeserializationContext ctx) {
        // array types are not mapped here
        if ("http://garnetor.com/package/".equals(typeNamespaceURI) && !typeLocalPart.startsWith("ArrayOf")) {
            try {
                // the local part of the type name is the java class name
                return Class.forName(typeLocalPart, false, ctx.getClassLoader());
            } catch (Exception e) {
                cat.error("Class " + typeLocalPart + " has not been found");
            }
        }
        return null;
    }

    /**
     * Returns the class registered in the context for the schema type, or null. Non-primitive
     * names are loaded and initialized through the context class loader. Primitive names go by the
     * schema type name instead, because Class.forName cannot load primitives. Failures are logged
     * only at debug level.
     */
    private static Class getMappingFromTypeRepository(Type type, DeserializationContext ctx) throws SchemaException {
        QName typeName = type.getName();
        String typeMappingClassName = ctx.getType(type);
        if (typeMappingClassName != null) {
            try {
                // primitive types are resolved by the schema type name
                if (!PrimitiveTypeAccessor.isPrimitive(typeMappingClassName)) {
                    return Class.forName(typeMappingClassName, true, ctx.getClassLoader());
                } else {
                    return PrimitiveTypeAccessor.getPrimitiveClass(typeName.getNamespaceURI(), typeName.getLocalPart());
                }
            } catch (Exception e) {
                if (cat.isDebugEnabled()) {
                    cat.debug("Class " + typeMappingClassName + " has not been found");
                }
            }
        }
        return null;
    }

    public void init(Configurable conf) {
    }
}
