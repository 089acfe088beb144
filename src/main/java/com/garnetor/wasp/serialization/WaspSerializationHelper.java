package com.garnetor.wasp.serialization;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Deserializer;
import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xmlrpc.MessageProcessingException;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;

/**
 * Java side of the serialization: the members of a class, names and field access.
 */
public class WaspSerializationHelper {
    private static final Set RESERVED_WORDS = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class", "const",
        "continue", "default", "do", "double", "else", "enum", "extends", "false", "final", "finally",
        "float", "for", "goto", "if", "implements", "import", "instanceof", "int", "interface", "long",
        "native", "new", "null", "package", "private", "protected", "public", "return", "short",
        "static", "strictfp", "super", "switch", "synchronized", "this", "throw", "throws",
        "transient", "true", "try", "void", "volatile", "while"}));

    /** Class to its member map, for the inherited and the declared-only views. */
    private static final Map properties = new HashMap();
    private static final Map declaredProperties = new HashMap();

    private WaspSerializationHelper() {
    }

    /**
     * Returns the members of the class, inherited ones included: member name to the
     * PropertyDescriptor of a read-write bean property or to a public instance Field.
     */
    public static Map getProperties(Class c) throws IntrospectionException, DuplicateAccessException {
        return getProperties(c, true);
    }

    /**
     * Returns the members of the class; without inherited, only those it declares itself.
     */
    public static Map getProperties(Class c, boolean inherited) throws IntrospectionException, DuplicateAccessException {
        Map cache = inherited ? properties : declaredProperties;
        synchronized (cache) {
            Map ret = (Map) cache.get(c);
            if (ret == null) {
                ret = new LinkedHashMap();
                Class stop = c == Object.class ? null : inherited || c.getSuperclass() == null ? Object.class : c.getSuperclass();
                PropertyDescriptor[] pds = c.isInterface() ? new PropertyDescriptor[0]
                    : Introspector.getBeanInfo(c, stop).getPropertyDescriptors();
                for (int i = 0; i < pds.length; i++) {
                    if (pds[i].getReadMethod() != null && pds[i].getWriteMethod() != null) {
                        ret.put(pds[i].getName(), pds[i]);
                    }
                }
                Field[] fields = inherited ? c.getFields() : c.getDeclaredFields();
                for (int i = 0; i < fields.length; i++) {
                    int m = fields[i].getModifiers();
                    // a field and a read-write property of the same name are one member, the property
                    if (Modifier.isStatic(m) || Modifier.isTransient(m)
                        || !(Modifier.isPublic(m) || serializePrivateFields()) || ret.containsKey(fields[i].getName())) {
                        continue;
                    }
                    ret.put(fields[i].getName(), fields[i]);
                }
                cache.put(c, ret);
            }
            return ret;
        }
    }

    /** Forgets the members found so far, as when classes are unloaded. */
    public static void clearProperties() {
        synchronized (properties) {
            properties.clear();
        }
        synchronized (declaredProperties) {
            declaredProperties.clear();
        }
    }

    /**
     * Maps an XML name to a legal Java identifier: each character that can't stand in one becomes
     * '_' (a '.' stays, as the package separator of class names), and a name that starts with one that can't start it, or is a reserved word, gets a
     * leading '_'.
     */
    public static String mapElementName(String name) {
        StringBuffer ret = new StringBuffer(name.length() + 1);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            ret.append(Character.isJavaIdentifierPart(c) || c == '.' ? c : '_');
        }
        if (ret.length() == 0 || !Character.isJavaIdentifierStart(ret.charAt(0))
            || RESERVED_WORDS.contains(ret.toString())) {
            ret.insert(0, '_');
        }
        return ret.toString();
    }

    public static String decapitalizeName(String name) {
        return Introspector.decapitalize(name);
    }

    /**
     * The Java member a construct is read into and written from: its java name when the schema
     * gives one, else its local name; null for a construct without a name.
     */
    public static String getConstructJavaMemberName(SchemaConstruct construct) {
        if (construct instanceof Member && ((Member) construct).getJavaName() != null) {
            return ((Member) construct).getJavaName();
        }
        return construct.getName() != null ? construct.getName().getLocalPart() : null;
    }

    /** Reads the field of the object, or the static field when the object is null. */
    public static Object getField(Object data, Field field) throws IllegalAccessException {
        if (serializePrivateFields()) {
            field.setAccessible(true);
        }
        return field.get(data);
    }

    /** Whether fields that aren't public are read and written too. */
    public static boolean serializePrivateFields() {
        return false;
    }

    /**
     * Reads the value the tokenizer stands on as the given member (an array item) of the parent.
     */
    public static Object deserialize(EncodingTokenizer dataTokenizer, Class targetClass, DeserializationContext ctx,
                                     Object parent, Member member) throws MessageProcessingException {
        SchemaContext.State state = ctx.putMember(member);
        ctx.pushDeserializedObject(parent);
        try {
            DeserializationChain chain = ctx.getDeserializationChain(targetClass);
            Deserializer deserializer = (Deserializer) chain.getNextDeserializerAs(Deserializer.MECHANISM_TYPE);
            Object ret = deserializer.deserialize(dataTokenizer, targetClass, ctx, chain);
            ctx.releaseDeserializationChain(chain);
            return ret;
        } finally {
            ctx.popDeserializedObject();
            ctx.leave(state);
        }
    }
}
