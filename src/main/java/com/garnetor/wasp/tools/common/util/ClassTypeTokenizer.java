package com.garnetor.wasp.tools.common.util;

import com.garnetor.util.SignatureHelper;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.SchemaException;

/**
 * Splits a Java type into its component type and array dimensions, e.g. int[][] into int and 2.
 */
public class ClassTypeTokenizer {

    private Class typeClass;
    private int arrayDimensionsCount;
    private QName qName;

    /**
     * @param clazz the type to split
     * @param typeMappingContext the context in which the component type's schema type is looked up
     */
    public ClassTypeTokenizer(Class clazz, TypeMappingContext typeMappingContext) throws SchemaException {
        while (clazz.isArray()) {
            arrayDimensionsCount++;
            clazz = clazz.getComponentType();
        }
        typeClass = clazz;
        qName = typeMappingContext.getSchemaType(SignatureHelper.convertName(clazz));
    }

    /**
     * Returns the schema type that the mapping context holds for the component type, or null.
     */
    public QName getQName() {
        return qName;
    }

    /** Returns the component type (the type itself when it is no array). */
    public Class getTypeClass() {
        return typeClass;
    }

    /** Returns the name of the component type. */
    public String getClassName() {
        return typeClass.getName();
    }

    public int getArrayDimensionsCount() {
        return arrayDimensionsCount;
    }

    /**
     * Returns the name prefix of an array type of all dimensions: "ArrayOf" per dimension, so the
     * array types of int[] and int[][] are ArrayOfint and ArrayOfArrayOfint.
     */
    public String getArrayOfPrefix() {
        StringBuffer prefix = new StringBuffer();
        for (int i = 0; i < arrayDimensionsCount; i++)
            prefix.append("ArrayOf");
        return prefix.toString();
    }
}
