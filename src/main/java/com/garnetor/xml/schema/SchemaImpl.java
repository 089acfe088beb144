/*
 * Stores one parser's schema definitions in five two-level maps, namespace URI to QName to
 * definition, plus a flat map from Java type names to types. Each add method files a construct
 * under its own name's namespace, lookups go the same way, and the namespace iterators copy a
 * map's values. getAllSchemasAsElements walks every namespace that holds a definition and has
 * SchemaElementParser write each into one shared document.
 */
package com.garnetor.xml.schema;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.parser.SchemaElementParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Document;

/**
 * The definitions collected by one SchemaParserImpl, kept by namespace in the order they were
 * added.
 */
public class SchemaImpl implements Schema {
    private SchemaParserImpl parser;
    /**
     * Namespace URI to a map of QName to definition, one map of maps per kind of definition.
     */
    private Map types = new LinkedHashMap();
    private Map elements = new LinkedHashMap();
    private Map groups = new LinkedHashMap();
    private Map attributes = new LinkedHashMap();
    private Map attributeGroups = new LinkedHashMap();
    /**
     * Keyed by Java type name, not namespace, so these mappings appear neither in getNamespaces
     * nor in the iterators.
     */
    private Map javaTypes = new HashMap();

    public SchemaImpl(SchemaParserImpl parser) {
        this.parser = parser;
    }

    private static void add(Map byNamespace, SchemaConstruct construct) {
        QName name = construct.getName();
        // QName.getNamespaceURI gives the empty string for no namespace, so unqualified
        // definitions are filed under "".
        Map defs = (Map) byNamespace.get(name.getNamespaceURI());
        if (defs == null) {
            defs = new LinkedHashMap();
            byNamespace.put(name.getNamespaceURI(), defs);
        }
        // A second definition with the same QName replaces the first but, the map being a
        // LinkedHashMap, keeps the first one's position.
        defs.put(name, construct);
    }

    private static Object get(Map byNamespace, QName name) {
        // A null name finds nothing rather than failing.
        if (name == null)
            return null;
        Map defs = (Map) byNamespace.get(name.getNamespaceURI());
        return defs == null ? null : defs.get(name);
    }

    /**
     * A copy, so that definitions may be added while the caller iterates.
     */
    private static Iterator iterator(Map byNamespace, String namespaceURI) {
        // A null namespace is read as "", matching how add files unqualified names.
        Map defs = (Map) byNamespace.get(namespaceURI == null ? "" : namespaceURI);
        return defs == null ? new ArrayList().iterator() : new ArrayList(defs.values()).iterator();
    }

    public void addSchemaType(Type type) {
        add(types, type);
    }

    public Type getSchemaType(QName name) {
        return (Type) get(types, name);
    }

    public void addSchemaElement(Member element) {
        add(elements, element);
    }

    public Member getSchemaElement(QName name) {
        return (Member) get(elements, name);
    }

    public void addSchemaGroup(Type group) {
        add(groups, group);
    }

    public Type getSchemaGroup(QName name) {
        return (Type) get(groups, name);
    }

    public void addAttribute(Attribute attribute) {
        add(attributes, attribute);
    }

    public Attribute getAttribute(QName name) {
        return (Attribute) get(attributes, name);
    }

    public void addAttributeGroup(AttributeGroup attributeGroup) {
        add(attributeGroups, attributeGroup);
    }

    public AttributeGroup getAttributeGroup(QName name) {
        return (AttributeGroup) get(attributeGroups, name);
    }

    public void addJavaSchemaTypeMapping(String javaTypeName, Type type) {
        javaTypes.put(javaTypeName, type);
    }

    public Type getSchemaType(String javaTypeName) {
        // Unlike getSchemaType(QName), this looks only in javaTypes.
        return (Type) javaTypes.get(javaTypeName);
    }

    public Iterator getTypes(String namespaceURI) {
        return iterator(types, namespaceURI);
    }

    public Iterator getElements(String namespaceURI) {
        return iterator(elements, namespaceURI);
    }

    public Iterator getGroups(String namespaceURI) {
        return iterator(groups, namespaceURI);
    }

    public Iterator getAttributes(String namespaceURI) {
        return iterator(attributes, namespaceURI);
    }

    public Iterator getAttributeGroups(String namespaceURI) {
        return iterator(attributeGroups, namespaceURI);
    }

    /**
     * The namespaces that hold at least one definition, in the order they first got one.
     */
    public Collection getNamespaces() {
        // The set keeps each URI once, ordered by kind first: if an element in "a" was added
        // before a type in "b", "b" still comes before "a".
        Collection namespaces = new java.util.LinkedHashSet();
        namespaces.addAll(types.keySet());
        namespaces.addAll(elements.keySet());
        namespaces.addAll(groups.keySet());
        namespaces.addAll(attributes.keySet());
        namespaces.addAll(attributeGroups.keySet());
        return namespaces;
    }

    public SchemaParser getParser() {
        return parser;
    }

    /**
     * Writes each namespace as an xsd:schema element of one new document.
     */
    public Map getAllSchemasAsElements() throws SchemaException {
        // All schema elements are created in this one document; each namespace gets a fresh empty
        // set, and the result maps each URI to what write returns, in getNamespaces order.
        Document doc = ElementHelper.createEmptyDocument();
        Map ret = new LinkedHashMap();
        for (Iterator i = getNamespaces().iterator(); i.hasNext(); ) {
            String ns = (String) i.next();
            ret.put(ns, SchemaElementParser.write(ns, doc, new HashSet(), this));
        }
        return ret;
    }
}
