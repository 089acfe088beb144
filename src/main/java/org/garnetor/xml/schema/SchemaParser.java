package org.garnetor.xml.schema;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Element;

/**
 * Reads schema documents into one Schema. Names referenced before they are defined stay
 * unresolved until resolve() loads the documents of their namespaces.
 */
public interface SchemaParser {
    /**
     * Queues the schema of the namespace, found through the namespace location map.
     */
    public void parse(String namespaceURI) throws SchemaException;

    public void parse(Endpoint location) throws SchemaException;

    public void parseLocation(String url) throws SchemaException;

    public void parse(Element schemaElement, Endpoint location) throws SchemaException;

    /**
     * Loads the queued and needed imports, fails on names still undefined, then simplifies.
     */
    public void resolve() throws SchemaException;

    /**
     * Resolves and returns the schema.
     */
    public Schema getSchema() throws SchemaException;

    /**
     * Returns the type of the name; with resolved true the type is being defined now.
     */
    public Type getSchemaType(QName name, boolean resolved) throws SchemaException;

    public Member getSchemaElement(QName name, boolean resolved) throws SchemaException;

    public Type getSchemaGroup(QName name, boolean resolved) throws SchemaException;

    public Attribute getAttribute(QName name, boolean resolved) throws SchemaException;

    public AttributeGroup getAttributeGroup(QName name, boolean resolved) throws SchemaException;

    public boolean isDefinedType(QName name);

    public boolean isDefinedElement(QName name);

    public boolean isDefinedGroup(QName name);

    public boolean isDefinedAttribute(QName name);

    public boolean isDefinedAttributeGroup(QName name);

    public Iterator getUnresolvedTypes();

    public Iterator getUnresolvedElements();

    public Iterator getUnresolvedGroups();

    public Iterator getUnresolvedAttributes();

    public Iterator getUnresolvedAttributeGroups();

    public String getUnresolved();

    public void addImport(Endpoint importedDocument, String namespaceURI) throws SchemaException;

    /**
     * @return namespace URI to schema location (String)
     */
    public Map getNamespaceLocationMap();

    public void setNamespaceLocationMap(Map namespaceLocationMap);

    public void addSchemaTypeToJavaTypeMapping(Type type, String javaType);

    public boolean isParsingFacets();

    public void setParsingFacets(boolean parsingFacets);
}
