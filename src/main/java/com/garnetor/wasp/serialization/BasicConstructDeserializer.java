/*
 * Sits in front of the other deserializers in a chain, handling nil elements, multiref references,
 * ids and xsi type polymorphism before delegating the real decoding. A nil element yields null,
 * and a reference element yields a placeholder holder registered with the context. Otherwise it
 * picks the most specific Java class for the element's declared or array type. When that class is
 * a proper subtype of the target, it swaps in a fresh chain for that class without itself and
 * releases the chain afterwards. The result is then stored under the element's id so later
 * references can resolve to it.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.debug.Category;

import java.lang.reflect.Array;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.TopLevelReferenceHolder;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

public class BasicConstructDeserializer implements Deserializer {


	@Override
	public String getMechanismType() {
		return Deserializer.MECHANISM_TYPE;
	}


    @Override
    public Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext context, DeserializationChain chain) throws MessageProcessingException {
        try {

			int token = dataTokenizer.getCurrentToken();
			String id = dataTokenizer.getID();

			// 6 = nil element
			if (token == 6) {
				if (id != null) {
					// A nil element that carries an id still registers null, so references to that
					// id resolve to null rather than staying pending.
					context.setReferencedValue(id, null);
				}
				return null;
			} else         if (token == 5) {
				// 5 = reference to a multiref element

				TopLevelReferenceHolder holder;
				// The holder is returned as a placeholder; the context fills it in later through
				// the registered HolderReference when the element with that id is read.
				holder = new TopLevelReferenceHolder(targetClass, context.getCurrentConstructSchemaType());
				String ref = dataTokenizer.getReference();
				context.addReference(ref, new HolderReference(holder, context.getCurrentConstructSchemaType()));
				// The check runs after the reference is already registered, so the reference stays
				// registered even though the exception is thrown.
				if (id != null){
					throw new DeserializationException("Can not process both id & ref on one element");
				}
				return holder;
			}

			boolean releaseChain = false;
			Class polymorphismClass = null;
			String schemaType = dataTokenizer.getTokenTypeName();
			String schemaTypeNamespaceURI = dataTokenizer.getTokenTypeNamespaceURI();
			if (schemaType != null) {
				// 3 = array element
				if (token != 3) {
					// Only an xsi type that differs from the type the schema already expects, or
					// one where the expected type has no name, needs a new lookup.
					boolean typeDiffer = false;
					Type typeInStatement = context.getCurrentConstructSchemaType();
					QName typeStatementQName = typeInStatement.getName();
					if (typeStatementQName == null) {
						typeDiffer = true;
					} else {
						if (!typeStatementQName.getLocalPart().equals(schemaType) || !typeStatementQName.getNamespaceURI().equals(schemaTypeNamespaceURI)) {
							typeDiffer = true;
						}
					}
					if (typeDiffer) {
						QName schemaTypeQName = new QName(schemaTypeNamespaceURI, schemaType);
						Type schemaTypeType = null;
						// Types in the package namespace are not looked up in the context's
						// schema; they fall through to the helper's generated types.
						if (!"http://garnetor.com/package/".equals(schemaTypeNamespaceURI)) {
							schemaTypeType = context.getSchemaType(schemaTypeQName);
						}
						if (schemaTypeType != null) {
							typeInStatement = schemaTypeType;
						} else {
							schemaTypeType = helper.getGeneratedSchemaType(context, schemaTypeQName);
							if (schemaTypeType == null) {
								throw new MessageProcessingException("Don'currentType have type representation for {" + schemaTypeNamespaceURI + "}" + schemaType);
							} else {
								typeInStatement = schemaTypeType;
							}
						}
						// The current member's type is replaced before any class is chosen, so
						// later deserializers in the chain see the xsi type.
						context.replaceTopMemberType(typeInStatement);
						polymorphismClass = getMappingFromTypeRepository(typeInStatement, context);
						// The package namespace fallback applies only when the target is
						// java.lang.Object, since any other target already narrows the class; the
						// Object class is loaded once and cached in objectClass.
						if (polymorphismClass == null && targetClass == (objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass)) {
							QName n = typeInStatement.getName();
							polymorphismClass = getGarnetorMappingClass(n.getNamespaceURI(), n.getLocalPart(), context);
						}

					}
				} else {
					// For an array, the class comes from the element's item type and its dimension
					// count rather than from the schema type lookup above.
					polymorphismClass = getArrayClass(dataTokenizer.getTokenNamespaceURI(), dataTokenizer.getTokenName(),
													  dataTokenizer.getTokenTypeNamespaceURI(), dataTokenizer.getTokenTypeName(), dataTokenizer.getArrayDimensions(), context);
					if (polymorphismClass != null && polymorphismClass != targetClass && targetClass.isAssignableFrom(polymorphismClass)) {
						Type polymorphismType = helper.getClassSchemaType(context, polymorphismClass);
						if (polymorphismType != null) {
							context.replaceTopMemberType(polymorphismType);
						}
					}
				}

			}
			// Switches only to a proper subclass of the target. Removing this deserializer from
			// the new chain stops it from handling the same element again, and releaseChain makes
			// sure the borrowed chain is handed back.
			if (polymorphismClass != null && polymorphismClass != targetClass && targetClass.isAssignableFrom(polymorphismClass)) {
				targetClass = polymorphismClass;
				chain = context.getDeserializationChain(targetClass);
				chain.removeDeserializer(this);
				releaseChain = true;
			} else {
				// Without a polymorphic class, the schema type's mapped Java class may still
				// narrow the target, for example when the target is an interface.
				Type typeInStatement = context.getCurrentConstructSchemaType();
				String typeMappingClassName = context.getType(typeInStatement);
				if (typeMappingClassName != null) {
					if (!targetClass.getName().equals(typeMappingClassName)) {
						try {
							Class typeMappingClass;
							if (PrimitiveTypeAccessor.isPrimitive(typeMappingClassName)) {
								QName name = typeInStatement.getName();
								typeMappingClass = PrimitiveTypeAccessor.getPrimitiveClass(name.getNamespaceURI(), name.getLocalPart());
							} else {
								typeMappingClass = Class.forName(typeMappingClassName, true, context.getClassLoader());
							}
							if (targetClass.isAssignableFrom(typeMappingClass)) {
								targetClass = typeMappingClass;
								chain = context.getDeserializationChain(targetClass);
								chain.removeDeserializer(this);
								releaseChain = true;
							}
						} catch (ClassNotFoundException e) {
							throw new MessageProcessingException("Can't find class " + typeMappingClassName + " for deserialized type", e);
						}
					}
				}
			}
			Object ret;
			Deserializer deserializer;
			// Control passes to the next deserializer in whichever chain is current, either the
			// caller's or the newly borrowed one.
			deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
			try {
				ret = deserializer.deserialize(dataTokenizer, targetClass, context, chain);
			} finally {
				if (releaseChain) {
					context.releaseDeserializationChain(chain);
				}
			}

			// The id is recorded only after decoding succeeds, so references wait for the finished
			// object.
			if (id != null) {
				context.setReferencedValue(id, ret);
			}

			return ret;
        } catch (SchemaException e){
            throw new MessageProcessingException(e);
        }
    }

    @Override
    public void init(Configurable conf) {
    }


	/**
	 * In the package namespace the local part is taken as a fully qualified class name and loaded
	 * without initialization. ArrayOf names are excluded; a load failure is logged and gives null.
	 */
	private static Class getGarnetorMappingClass(String typeNamespaceURI, String typeLocalPart, DeserializationContext ctx) {
		if ("http://garnetor.com/package/".equals(typeNamespaceURI) && !typeLocalPart.startsWith("ArrayOf")) {
			Class returnClass;
			try {
				returnClass = Class.forName(typeLocalPart, false, ctx.getClassLoader());
				return returnClass;
			} catch (Exception e) {
				cat.error("Class " + typeLocalPart + " has not been found");
			}
		}
		return null;
	}

	/**
	 * Returns null when no component class can be found; otherwise the component class wrapped
	 * once per dimension.
	 */
	public static Class getArrayClass(String namespaceURI, String name, String typeNamespaceURI, String typeName, int[] dims, DeserializationContext ctx) throws SchemaException {

		Class ret = getArrayComponentClass(namespaceURI, name, typeNamespaceURI, typeName, ctx);

		if (ret != null) {

			return getArrayClass(ret, dims);
		}
		return null;
	}


	/**
	 * Tries the package namespace mapping first, then the context's type registry looked up by
	 * type QName alone.
	 */
	public static Class getArrayComponentClass(String namespaceURI, String name, String typeNamespaceURI, String typeName, DeserializationContext ctx) throws SchemaException {

		Class ret;
		ret = getGarnetorMappingClass(typeNamespaceURI, typeName, ctx);
		if (ret != null) {
			return ret;
		}
		QName type = new QName(typeNamespaceURI, typeName);
		String typeNameString;
		typeNameString = ctx.getType(null, type);

		if (typeNameString != null) {
			ret = getTypeClass(typeNamespaceURI, typeName, typeNameString, ctx);

			return ret;
		}
		return null;
	}


	/**
	 * Only the length of dims matters; for example, String with dims {4, 2} loops twice, giving
	 * String[] and then String[][]. An empty dims array returns cls unchanged.
	 */
	private static Class getArrayClass(Class cls, int[] dims) {
		for (int i = 0; i < dims.length; i++) {
			Object obj = Array.newInstance(cls, 0);
			cls = obj.getClass();
		}
		return cls;
	}


	/**
	 * Names that PrimitiveTypeAccessor treats as primitive are resolved from the type's QName
	 * rather than loaded by name. A class that cannot be loaded is logged at debug level and
	 * yields null, so the caller keeps its original target.
	 */
	private static Class getMappingFromTypeRepository(Type type, DeserializationContext ctx) throws SchemaException {

		Class ret;
		QName typeName = type.getName();
		String typeMappingClassName = ctx.getType(type);
		if (typeMappingClassName != null) {
			try {
				if (PrimitiveTypeAccessor.isPrimitive(typeMappingClassName)) {
					return PrimitiveTypeAccessor.getPrimitiveClass(typeName.getNamespaceURI(), typeName.getLocalPart());
				}
				ret = Class.forName(typeMappingClassName, true, ctx.getClassLoader());
				return ret;
			} catch (Exception e) {
				if (cat.isDebugEnabled()) {
					cat.debug("Class " + typeMappingClassName + " has not been found");
				}
			}
		}
		return null;
	}

	/**
	 * A primitive array class from PrimitiveTypeAccessor wins over loading the mapped class name;
	 * any failure is logged and gives null.
	 */
	private static Class getTypeClass(String typeNamespaceURI, String typeName, String name, DeserializationContext ctx)
        {
		Class ret;
		try {
			ret = PrimitiveTypeAccessor.getPrimitiveArrayClass(typeName, typeNamespaceURI);
			if (ret != null) {

				return ret;
			}
			ret = Class.forName(name, true, ctx.getClassLoader());

			return ret;
		} catch (Exception e) {
			cat.error("", e);
		}
		return null;
	}

	private static final Category cat = Category.getCategory("com.garnetor.wasp.serialization.BasicConstructDeserializer");

	PolymorphismHelper helper = new PolymorphismHelper();

    static Class objectClass;

    /**
     * Turns a missing core class into NoClassDefFoundError, so callers need not handle a checked
     * exception.
     */
    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
