package org.garnetor.xml.schema;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The definitions of one or more schema documents, by namespace.
 */
public interface Schema extends SchemaHolder {
    public Iterator getTypes(String namespaceURI);

    public Iterator getElements(String namespaceURI);

    public Iterator getGroups(String namespaceURI);

    public Iterator getAttributes(String namespaceURI);

    public Iterator getAttributeGroups(String namespaceURI);

    public Type getSchemaGroup(QName name);

    public Attribute getAttribute(QName name);

    public AttributeGroup getAttributeGroup(QName name);

    public void addSchemaType(Type type);

    public void addSchemaElement(Member element);

    public void addSchemaGroup(Type group);

    public void addAttribute(Attribute attribute);

    public void addAttributeGroup(AttributeGroup attributeGroup);

    /**
     * @return the type mapped to the Java type by addJavaSchemaTypeMapping, or null
     */
    public Type getSchemaType(String javaTypeName);

    public void addJavaSchemaTypeMapping(String javaTypeName, Type type);

    /**
     * @return namespace URI to its xsd:schema Element
     */
    public Map getAllSchemasAsElements() throws SchemaException;
}
