/*
 * Finds or builds the XML schema type for a Java class so that values can be written and read
 * polymorphically. Lookup first searches the registered Java-to-schema mappings along the class's
 * superclass chain, then its interfaces, and records any inherited match under the original class
 * name. If nothing matches and the enclosing construct's type is anyType, anySimpleType or in the
 * generated namespace, a sequence type is built from the class's properties or array component and
 * added to the schema. When reading, a generated type name is turned back into a class and the
 * type is generated again. isExtendedFrom decides whether a value's type may stand where a base
 * type is expected.
 */
package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

public class PolymorphismHelper {
    private static QName ANY_TYPE = new QName(
        "http://www.w3.org/2001/XMLSchema",
        "anyType");
    private static QName ANY_SIMPLE_TYPE = new QName(
        "http://www.w3.org/2001/XMLSchema",
        "anySimpleType");
    private static QName SOAPENC_ARRAY = new QName(
        "http://schemas.xmlsoap.org/soap/encoding/",
        "Array");

    /**
     * Builds the key used for mapping lookups: plain classes use getName(), arrays get one '[' per
     * dimension, e.g. String[] gives "[Ljava.lang.String;".
     */
    private String getTypeName(Class cls) {
        if (!cls.isArray()) {
            return cls.getName();
        }
        StringBuffer name = new StringBuffer();
        while (cls.isArray()) {
            name.append('[');
            cls = cls.getComponentType();
        }
        // A primitive component keeps its keyword name, so int[][] gives "[[int" rather than
        // "[[I".
        if (cls.isPrimitive()) {
            name.append(cls.getName());
        }
        else {
            name.append('L').append(cls.getName()).append(';');
        }
        return name.toString();
    }

    /**
     * searching in type mappings by java class names
     */
    private Type getTypeFromRepository(TypeMappingContext context, final Class cls, final boolean matchGeneratedTypes) throws SchemaException {
        // Walks the class and its superclasses, stopping before Object, so a mapping for
        // java.lang.Object itself is never used. A type in the generated namespace is accepted
        // only for the exact class and only when matchGeneratedTypes is set; ancestors must map to
        // a non-generated type.
        Class origCls = cls;
        boolean add = false;
        Class clazz = cls;
        boolean matchGarnetorTypes = matchGeneratedTypes;
        while (true) {
            QName fromRepository = context.getSchemaType(getTypeName(clazz));
            if (fromRepository != null && (matchGarnetorTypes || !fromRepository.getNamespaceURI().equals("http://garnetor.com/package/"))) {
                Type t = context.getSchemaType(fromRepository);
                // A match found on an ancestor is registered under the original class name, so the
                // next lookup for that class succeeds on the first step.
                if (add) {
                    context.getSchema().addJavaSchemaTypeMapping(origCls.getName(), t);
                }
                return t;
            }
            clazz = clazz.getSuperclass();
            matchGarnetorTypes = false;
            add = true;
            if (clazz == null || clazz == Object.class) {
                break;
            }
        }
        // Only interfaces declared directly on the original class are tried, in declaration order;
        // each recursive call also reaches that interface's superinterfaces, and generated types
        // are excluded.
        Class[] interfaces = origCls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Type ret = getTypeFromRepository(context, interfaces[i], false);
            if (ret != null) {
                if (add) {
                    context.getSchema().addJavaSchemaTypeMapping(origCls.getName(), ret);
                }
                return ret;
            }
        }
        return null;
    }

    /**
     * Uses the schema type of the construct currently being written as the generation context;
     * returns null when no mapping exists and that context does not allow generation.
     */
    public Type getClassSchemaType(SerializationContext context, Class dataClass) throws MessageCreatingException {
        Type contextType = context.getCurrentConstructSchemaType();
        Type returnType = getSchemaType(context, dataClass, contextType != null? contextType.getName(): null);
        return returnType;
    }

    public Type getClassSchemaType(DeserializationContext context, Class dataClass) throws MessageCreatingException {
        Type contextType = context.getCurrentConstructSchemaType();
        Type returnType = getSchemaType(context, dataClass, contextType != null? contextType.getName(): null);
        return returnType;
    }

    /**
     * A registered mapping always wins. Otherwise generation happens only for the allowed
     * contexts, e.g. a context of xsd:string returns null, while xsd:anyType generates a new type.
     */
    private Type getSchemaType(TypeMappingContext context, Class dataClass, QName contextTypeName) throws MessageCreatingException {
        try {
            Type fromTypeMapping = getTypeFromRepository(context, dataClass, true);
            if (fromTypeMapping != null) {
                return fromTypeMapping;
            }
            // without a context type nothing is generated
            if (contextTypeName == null) {
                return null;
            }
            else {
                // generate a type only for anyType, anySimpleType or generated-type contexts
                boolean shouldGenerate = false;
                if (contextTypeName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) {
                    String lp = contextTypeName.getLocalPart();
                    if (lp.equals("anyType") || lp.equals("anySimpleType")) {
                        shouldGenerate = true;
                    }
                }
                else if (contextTypeName.getNamespaceURI().equals("http://garnetor.com/package/")) {
                    shouldGenerate = true;
                }
                if (shouldGenerate) {
                    fromTypeMapping = generateSchemaType(context, dataClass);
                    return fromTypeMapping;
                }
                else {
                    return null;
                }
            }
        } catch (Exception e) {
            // Every failure is wrapped, including the RuntimeException thrown by
            // generateSchemaType for an unresolvable member.
            throw new MessageCreatingException(e);
        }
    }

    /**
     * Prefixes "ArrayOf" once per dimension, e.g. int[][] gives "ArrayOfArrayOfint" and String[]
     * gives "ArrayOfjava.lang.String".
     */
    private String getGeneratedTypeName(Class cls) {
        if (cls.isArray()) {
            return new StringBuffer()
                .append("ArrayOf")
                .append(getGeneratedTypeName(cls.getComponentType()))
                .toString();
        }
        else {
            return cls.getName();
        }
    }

    /**
     * Reverses getGeneratedTypeName: each 7-character "ArrayOf" prefix is stripped and the array
     * class is obtained from a zero-length instance. A remaining name is tried as an XML Schema
     * primitive, then as "char", and is otherwise loaded through the context class loader without
     * initializing the class.
     */
    private Class getGeneratedClass(DeserializationContext ctx, String name) throws ClassNotFoundException {
        if (name.startsWith("ArrayOf")) {
            Class component = getGeneratedClass(ctx, name.substring(7));
            return Array.newInstance(component, 0).getClass();
        }
        else {
            Class cls = PrimitiveTypeAccessor.getPrimitiveClass("http://www.w3.org/2001/XMLSchema", name);
            if (cls != null) {
                return cls;
            } else if ("char".equals(name)) {
                return char.class;
            }
            else {
                return Class.forName(name, false, ctx.getClassLoader());
            }
        }
    }

    /**
     * Only names in the generated namespace are rebuilt; any other namespace returns null.
     */
    public Type getGeneratedSchemaType(DeserializationContext context, QName typeName) throws SchemaException {
        try {
            if ("http://garnetor.com/package/".equals(typeName.getNamespaceURI())) {
                Class cls = getGeneratedClass(context, typeName.getLocalPart());
                return generateSchemaType(context, cls);
            }
            else {
                return null;
            }
        } catch (SchemaException e) {
            throw e;
        } catch (Exception e) {
            throw new SchemaException(e);
        }
    }

    private Type generateSchemaType(TypeMappingContext context, Class cls) throws IntrospectionException, DuplicateAccessException, SchemaException, MessageCreatingException {
        Type placeTo = new Type(new QName("http://garnetor.com/package/", getGeneratedTypeName(cls)));
        placeTo.setJavaTypeName(cls.getName());
        // The type is added to the schema before its members are resolved, so it is already
        // present while nested member types are looked up.
        context.getSchema().addSchemaType(placeTo);
        if (cls.isArray()) {
            placeTo.setKind(Type.SEQUENCE);
            // Arrays become one-dimensional SOAP-encoded arrays with a single unbounded "item"
            // member. Its type is resolved in an anyType context, so an unmapped component,
            // including a nested array, gets its own generated type.
            placeTo.setDimensions(1);
            placeTo.setBaseType(context.getSchemaType(SOAPENC_ARRAY));
            QName memberQName = new QName(null, "item");
            Member[] constructs = { new Member(memberQName, getSchemaType(context, cls.getComponentType(), ANY_TYPE)) };
            constructs[0].setMaxOccurs(-1);
            placeTo.setSubconstructs(constructs);
            placeTo.setMembers(constructs);
        }
        // Serialize object subclasses ONLY!
        // do not use java.lang.Object as base type
        else if (cls == Object.class) {
            // Object yields an empty type with no kind or members set.
            return placeTo;
        }
        else {
            placeTo.setKind(Type.SEQUENCE);
            // The map is keyed by property name, and each value is either a PropertyDescriptor or
            // a Field. Members follow the map's iteration order.
            Map properties = WaspSerializationHelper.getProperties(cls);
            int size = properties.size();
            int pos = 0;
            Member[] constructs = new Member[size];
            Iterator i = properties.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                String name = (String) entry.getKey();
                Object accessor = entry.getValue();
                Class memberClass;
                if (accessor instanceof PropertyDescriptor) {
                    PropertyDescriptor pd = (PropertyDescriptor) accessor;
                    memberClass = pd.getPropertyType();
                }
                else {
                    Field f = (Field) accessor;
                    memberClass = f.getType();
                }
                QName memberQName = new QName(null, name);
                // Members are resolved in an anyType context, so unmapped member classes cause
                // nested types to be generated.
                Type t = getSchemaType(context, memberClass, ANY_TYPE);
                if (t != null) {
                    constructs[pos++] = new Member(memberQName, t);
                }
                else {
                    throw new RuntimeException(
                        new StringBuffer().append("Can not get schema type for ").append(memberClass).append(" in ").append(context.toString()).toString());
                }
            }
            placeTo.setSubconstructs(constructs);
            placeTo.setMembers(constructs);
            return placeTo;
        }
        // Reached only by the array branch.
        return placeTo;
    }


    /**
     * Returns true at once when the base is anyType, anySimpleType or a generated type, or when
     * the candidate is generated. Otherwise it walks the candidate's base-type chain, starting
     * with the candidate itself, comparing names. For example, a type compared with itself returns
     * true. A base with a null name ends as false unless the candidate is generated, because the
     * chain walk only compares non-null names.
     */
    public static boolean isExtendedFrom(Type polymorphismType, Type baseType) {
        QName n = baseType.getName();
        if (n != null) {
            if (n.equals(ANY_TYPE)
                || n.equals(ANY_SIMPLE_TYPE))
            {
                return true;
            }
            else if ("http://garnetor.com/package/".equals(n.getNamespaceURI())) {
                return true;
            }
        }
        n = polymorphismType.getName();
        if (n != null && "http://garnetor.com/package/".equals(n.getNamespaceURI())) {
            return true;
        }
        while (polymorphismType != null) {
            if (polymorphismType.getName() != null && polymorphismType.getName().equals(baseType.getName())) {
                return true;
            }
            polymorphismType = polymorphismType.getBaseType();
        }
        return false;
    }

}
