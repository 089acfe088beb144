/*
 * Builds a single Schema from XML Schema documents fetched by location, and resolves references
 * that point across those documents. Each get method hands out one object per qualified name
 * within its kind. A reference made before the definition stores a placeholder in an unresolved
 * map, and the later definition moves that same object into the schema. Locations are queued in
 * imports through addImport, either given directly or looked up by namespace in
 * namespaceLocationMap. resolve drains the queue, parses each document, queues the namespaces of
 * still-unresolved names, and finally either fails on leftovers or runs the simplification passes.
 */
package com.garnetor.xml.schema;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.parser.SchemaElementParser;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemaParserImpl implements SchemaParser {
    /**
     * Holds the defined components, and also serves as the lock for the per-instance state below.
     */
    private SchemaImpl schema = new SchemaImpl(this);
    /**
     * Placeholders keyed by QName for types that are referenced but not yet defined. The get
     * methods move an entry into schema when its definition arrives, and resolve fails if any
     * remain. The four maps below work the same way for their kinds.
     */
    private Map unresolvedTypes = new HashMap(101);
    private Map unresolvedElements = new HashMap(101);
    private Map unresolvedGroups = new HashMap(101);
    private Map unresolvedAttributes = new HashMap(101);
    private Map unresolvedAttributeGroups = new HashMap(101);
    /**
     * Normalized endpoints that have ever been queued, so each location is fetched at most once
     * per parser, even if the same namespace is asked for again.
     */
    private Set alreadyProcessing = new HashSet();
    /**
     * Pending endpoints not yet parsed; addImport fills it and resolveImports drains it in
     * batches.
     */
    private List imports = new ArrayList();
    /**
     * Maps namespace URI to location string; stays null until first needed, then is filled lazily
     * unless a map was set earlier.
     */
    private Map namespaceLocationMap = null;
    /**
     * Passed to both simplification passes in resolve; as a field, its contents persist across
     * repeated resolve calls.
     */
    private Set simplifiedExtensionTypes = new HashSet();
    private boolean parsingFacets = true;
    
    /**
     * Fills namespaceLocationMap once. The null check sits inside a lock on the SchemaParser
     * Class, shared by all instances, so two threads cannot both build the map; that Class is
     * looked up once and cached in schemaParserClass.
     */
    private void initializeDefaultNamespaceLocationMap() {
        synchronized(schemaParserClass == null ? schemaParserClass=classForName("org.garnetor.xml.schema.SchemaParser") : schemaParserClass) {
            if (namespaceLocationMap != null)
                return;
            
            // Fill the map with the schema locations the serialization repository
            // knows for the SOAP encoding namespace.
            SerializationRepository ser = (SerializationRepository)
                    org.garnetor.wasp.Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
            namespaceLocationMap = new HashMap(23);
            namespaceLocationMap.putAll(ser.getNamespaceLocationMap(null, "http://schemas.xmlsoap.org/soap/encoding/"));
        }
    }
    
    /**
     * Only queues the namespace's configured location; nothing is fetched until resolve runs.
     * Throws if the map has no location for the namespace.
     */
    public void parse(String namespaceURI) throws SchemaException {
        synchronized (schema) {
            initializeDefaultNamespaceLocationMap();
            addImport(null, namespaceURI, null);
        }
    }
    
    /**
     * Queues the document to be parsed later by resolve; it is skipped if this location was queued
     * before.
     */
    public void parse(Endpoint importedEndpoint) throws SchemaException {
        addImport(importedEndpoint, null);
    }
    
    /**
     * A malformed URL surfaces as a SchemaException that wraps the original exception.
     */
    public void parseLocation(String url) throws SchemaException {
        try {
            parse(new Endpoint(url));
        } catch (MalformedURLException e) {
            throw new SchemaException(e);
        }
    }
    
    /**
     * Fetches and parses one document right away. A SchemaException passes through unchanged so
     * its message is kept, while any other failure is wrapped together with the location. Runs
     * from resolveImports while resolve holds the schema lock, so the class lock is taken second
     * here.
     */
    private void parseImmediatelly(Endpoint schemaLocation) throws SchemaException {
        synchronized(schemaParserClass == null ? schemaParserClass=classForName("org.garnetor.xml.schema.SchemaParser") : schemaParserClass) {
            initializeDefaultNamespaceLocationMap();
            Document doc = null;
            try {
                doc =  ElementHelper.loadDocument(schemaLocation);
                parse(doc.getDocumentElement(), schemaLocation);
            } catch (SchemaException e) {
                throw e;
            } catch (Exception e) {
                throw new SchemaException("Exception while parsing " + schemaLocation, e);
            }
        }
    }
    
    private void resolveImports() throws SchemaException {
        initializeDefaultNamespaceLocationMap();
        while (true) {
            while (!imports.isEmpty()) {
                // Takes a snapshot and then clears the list, so endpoints queued while this batch
                // is parsed land in the fresh list and are handled by the next pass of the inner
                // loop.
                Endpoint[] importedEndpoints = (Endpoint[]) imports.toArray(new Endpoint[imports.size()]);
                imports.clear();
                
                for (int i = 0; i < importedEndpoints.length; i++) {
                    try {
                        parseImmediatelly(importedEndpoints[i]);
                    } catch (SchemaException e) {
                        // On failure, the unparsed rest of the batch goes back on the queue so a
                        // later resolve can continue. The failed endpoint is not requeued, and
                        // because it is in alreadyProcessing, addImport will not queue it again.
                        for (int j = i + 1; j < importedEndpoints.length; j++)
                            imports.add(importedEndpoints[j]);
                        throw e;
                    }
                }
            }
            
            // No pending imports left; for any unresolved types, elements, groups,
            // attributes and attributeGroups additional imports will be added
            if (unresolvedTypes.size() > 0) {
                // addImport returns quietly for a location already processed, so a name that its
                // namespace's document did not define adds nothing and the loop can end. A
                // namespace with no known location throws instead.
                for (Iterator i = unresolvedTypes.keySet().iterator(); i.hasNext(); ) {
                    QName n = (QName) i.next();
                    addImport(null, n.getNamespaceURI(), n);
                }
            }
            if (unresolvedElements.size() > 0) {
                for (Iterator i = unresolvedElements.keySet().iterator(); i.hasNext(); ) {
                    QName n = (QName) i.next();
                    addImport(null, n.getNamespaceURI(), n);
                }
            }
            if (unresolvedGroups.size() > 0) {
                for (Iterator i = unresolvedGroups.keySet().iterator(); i.hasNext(); ) {
                    QName n = (QName) i.next();
                    addImport(null, n.getNamespaceURI(), n);
                }
            }
            if (unresolvedAttributes.size() > 0) {
                for (Iterator i = unresolvedAttributes.keySet().iterator(); i.hasNext(); ) {
                    QName n = (QName) i.next();
                    addImport(null, n.getNamespaceURI(), n);
                }
            }
            if (unresolvedAttributeGroups.size() > 0) {
                for (Iterator i = unresolvedAttributeGroups.keySet().iterator(); i.hasNext(); ) {
                    QName n = (QName) i.next();
                    addImport(null, n.getNamespaceURI(), n);
                }
            }

            // Stops only when a full scan queued nothing new. For example, a type in urn:b
            // referenced from urn:a queues urn:b's location, and if that document references
            // urn:c, one more round follows.
            if (imports.size() == 0) {
                break;
            }
        }
    }
    
    /**
     * Parses under the schema lock, passing this parser, the location and the shared schema to
     * SchemaElementParser.
     */
    public void parse(Element element, Endpoint schemaLocation) throws SchemaException {
        synchronized (schema) {
            initializeDefaultNamespaceLocationMap();
            SchemaElementParser.parse(element, this, schemaLocation, null, schema);
        }
    }
    
    /**
     * Returns an iterator over a copy of the placeholders, so callers can iterate while parsing
     * continues; an empty map yields an empty iterator. The four methods below follow the same
     * pattern.
     */
    public Iterator getUnresolvedTypes() {
        synchronized (schema) {
            Collection ut = unresolvedTypes.values();
            if (ut.size() > 0)
                return new ArrayList(ut).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }
    
    public Iterator getUnresolvedElements() {
        synchronized (schema) {
            Collection ut = unresolvedElements.values();
            if (ut.size() > 0)
                return new ArrayList(ut).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }
    
    public Iterator getUnresolvedGroups() {
        synchronized (schema) {
            Collection ut = unresolvedGroups.values();
            if (ut.size() > 0)
                return new ArrayList(ut).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }
    
    public Iterator getUnresolvedAttributes() {
        synchronized (schema) {
            Collection ut = unresolvedAttributes.values();
            if (ut.size() > 0)
                return new ArrayList(ut).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }
    
    public Iterator getUnresolvedAttributeGroups() {
        synchronized (schema) {
            Collection ut = unresolvedAttributeGroups.values();
            if (ut.size() > 0)
                return new ArrayList(ut).iterator();
        }
        return Collections.EMPTY_LIST.iterator();
    }
    
    /**
     * Processes all pending and implied imports, then reports only the first non-empty category,
     * so unresolved types are reported even when elements are also missing. The simplification
     * passes run only once everything is resolved, with extensions first, then restrictions, then
     * member setup.
     */
    public void resolve() throws SchemaException {
        synchronized (schema) {
            initializeDefaultNamespaceLocationMap();
            resolveImports();
            
            if (unresolvedTypes.size() > 0)
                throw new SchemaException("Unresolved types "  + unresolvedTypes.keySet());
            if (unresolvedElements.size() > 0)
                throw new SchemaException("Unresolved elements "  + unresolvedElements.keySet());
            if (unresolvedGroups.size() > 0)
                throw new SchemaException("Unresolved groups "  + unresolvedGroups.keySet());
            if (unresolvedAttributes.size() > 0)
                throw new SchemaException("Unresolved attributes "  + unresolvedAttributes.keySet());
            if (unresolvedAttributeGroups.size() > 0)
                throw new SchemaException("Unresolved attribute groups "  + unresolvedAttributeGroups.keySet());

            SchemaSimplification.simplifyExtensions(schema, simplifiedExtensionTypes);
            SchemaSimplification.simplifyRestrictions(schema, simplifiedExtensionTypes);
            SchemaSimplification.setMembers(schema);
        }
    }
    
    /**
     * Lists only unresolved types, each written as " Type {" + QName + "}". With QName's usual
     * form, a missing foo in urn:a gives " Type {{urn:a}foo}". Returns an empty string when there
     * are none.
     */
    public String getUnresolved() {
        StringBuffer unresolved = new StringBuffer();
        synchronized (schema) {
            for (Iterator i = unresolvedTypes.keySet().iterator(); i.hasNext(); ) {
                QName name = (QName)i.next();
                unresolved.append(" Type {" + name + "}");
            }
        }
        return unresolved.toString();
    }
    
    /**
     * Runs resolve on every call, so it can throw for unresolved names and repeats the
     * simplification passes each time.
     */
    public Schema getSchema() throws SchemaException {
        resolve();
        return schema;
    }

    /**
     * @see org.garnetor.xml.schema.SchemaParser#getSchemaType
     */
    public Type getSchemaType(QName name, boolean resolved) throws SchemaException {
        // A resolved value of true means the caller is defining the name, and false means it is
        // only referring to it. Defining a name already in schema is a duplicate error, while a
        // reference to it returns the defined object.
        synchronized (schema) {
            Type type = schema.getSchemaType(name);
            if (type != null) {
                if (resolved) {
                    throw new SchemaException("Type " + name + " already defined");
                } else {
                    return type;
                }
            } else {
                // A pending placeholder is returned as the same object for further references. On
                // definition it moves into schema, so earlier references end up holding the
                // defined type.
                type = (Type) unresolvedTypes.get(name);
                if (type != null) {
                    if (resolved) {
                        unresolvedTypes.remove(name);
                        schema.addSchemaType(type);
                    }
                    return type;
                }
            }
            
            // First sight of the name: a reference creates a pending placeholder, and a definition
            // goes straight into schema.
            Type ret = new Type(name);
            if (!resolved)
                unresolvedTypes.put(name, ret);
            else
                schema.addSchemaType(ret);
            return ret;
        }
    }

    /**
     * @see org.garnetor.xml.schema.SchemaParser#getSchemaElement
     */
    public org.garnetor.xml.schema.Member getSchemaElement(QName name, boolean resolved) throws SchemaException {
        // Same define-or-reference protocol as getSchemaType, applied to global elements held as
        // Member objects.
        synchronized (schema) {
            org.garnetor.xml.schema.Member element = schema.getSchemaElement(name);
            if (element != null) {
                if (resolved) {
                    throw new SchemaException("Element " + name + " already defined");
                } else {
                    return element;
                }
            } else {
                element = (org.garnetor.xml.schema.Member) unresolvedElements.get(name);
                if (element != null) {
                    if (resolved) {
                        unresolvedElements.remove(name);
                        schema.addSchemaElement(element);
                    }
                    return element;
                }
            }
            
            org.garnetor.xml.schema.Member ret = new org.garnetor.xml.schema.Member(name);
            if (!resolved)
                unresolvedElements.put(name, ret);
            else
                schema.addSchemaElement(ret);
            return ret;
        }
    }

    /**
     * @see org.garnetor.xml.schema.SchemaParser#getSchemaGroup
     */
    public Type getSchemaGroup(QName name, boolean resolved) throws SchemaException {
        // Same protocol for groups, which are also Type objects but are tracked in their own map
        // and schema lookup.
        synchronized (schema) {
            Type group = schema.getSchemaGroup(name);
            if (group != null) {
                if (resolved) {
                    throw new SchemaException("Group " + name + " already defined");
                } else {
                    return group;
                }
            } else {
                group = (Type) unresolvedGroups.get(name);
                if (group != null) {
                    if (resolved) {
                        unresolvedGroups.remove(name);
                        schema.addSchemaGroup(group);
                    }
                    return group;
                }
            }
            
            Type ret = new Type(name);
            if (!resolved)
                unresolvedGroups.put(name, ret);
            else
                schema.addSchemaGroup(ret);
            return ret;
        }
    }

    /**
     * @see org.garnetor.xml.schema.SchemaParser#getAttribute
     */
    public org.garnetor.xml.schema.Attribute getAttribute(QName name, boolean resolved) throws SchemaException {
        // Same protocol for global attributes.
        synchronized (schema) {
            org.garnetor.xml.schema.Attribute attribute = schema.getAttribute(name);
            if (attribute != null) {
                if (resolved) {
                    throw new SchemaException("Attribute " + name + " already defined");
                } else {
                    return attribute;
                }
            } else {
                attribute = (org.garnetor.xml.schema.Attribute) unresolvedAttributes.get(name);
                if (attribute != null) {
                    if (resolved) {
                        unresolvedAttributes.remove(name);
                        schema.addAttribute(attribute);
                    }
                    return attribute;
                }
            }
            
            org.garnetor.xml.schema.Attribute ret = new org.garnetor.xml.schema.Attribute(name);
            if (!resolved)
                unresolvedAttributes.put(name, ret);
            else
                schema.addAttribute(ret);
            return ret;
        }
    }

    /**
     * @see org.garnetor.xml.schema.SchemaParser#getAttributeGroup
     */
    public AttributeGroup getAttributeGroup(QName name, boolean resolved) throws SchemaException {
        // Same protocol for attribute groups.
        synchronized (schema) {
            AttributeGroup attributeGroup = schema.getAttributeGroup(name);
            if (attributeGroup != null) {
                if (resolved) {
                    throw new SchemaException("AttributeGroup " + name + " already defined");
                } else {
                    return attributeGroup;
                }
            } else {
                attributeGroup = (AttributeGroup) unresolvedAttributeGroups.get(name);
                if (attributeGroup != null) {
                    if (resolved) {
                        unresolvedAttributeGroups.remove(name);
                        schema.addAttributeGroup(attributeGroup);
                    }
                    return attributeGroup;
                }
            }

            AttributeGroup ret = new AttributeGroup(name);
            if (!resolved)
                unresolvedAttributeGroups.put(name, ret);
            else
                schema.addAttributeGroup(ret);
            return ret;
        }
    }
    
    /**
     * Checks only components already defined in schema, so pending placeholders count as
     * undefined. Unlike the get methods, these checks do not take the schema lock.
     */
    public boolean isDefinedElement(QName name) {
        return schema.getSchemaElement(name) != null;
    }

    public boolean isDefinedType(QName name) {
        return schema.getSchemaType(name) != null;
    }

    public boolean isDefinedGroup(QName name) {
        return schema.getSchemaGroup(name) != null;
    }

    public boolean isDefinedAttribute(QName name) {
        return schema.getAttribute(name) != null;
    }

    public boolean isDefinedAttributeGroup(QName name) {
        return schema.getAttributeGroup(name) != null;
    }

    /**
     * Public entry that takes the schema lock. resolveImports calls the private overload directly,
     * because resolve already holds that lock.
     */
    public void addImport(Endpoint importedDocument, String namespaceURI) throws SchemaException {
        synchronized (schema) {
            addImport(importedDocument, namespaceURI, null);
        }
    }

    /**
     * A configured location for the namespace overrides importedDocument. If neither exists, the
     * error names the type when one triggered the lookup, and otherwise the namespace.
     */
    private void addImport(Endpoint importedDocument, String namespaceURI, QName typeName) throws SchemaException {
        initializeDefaultNamespaceLocationMap();
        Endpoint configured = importedDocument;
        if (namespaceURI != null) {
            try {
                String location = (String) namespaceLocationMap.get(namespaceURI);
                if (location != null)
                    configured = new Endpoint(location);
            } catch (MalformedURLException e) {
                throw new SchemaException(e);
            }
        }
        if (configured == null)
            throw new SchemaException("Don't have schema location for " +
                    (typeName != null ? typeName.toString() : namespaceURI));

        // Normalized before the duplicate check, so paths that differ only by "." or ".." segments
        // reach it as the same path.
        try {
            configured = normalizeEndpoint(configured);
        } catch (MalformedURLException e) {
            throw new SchemaException(e);
        }
        
        // A location seen before is skipped without error, whether it was parsed, is still queued
        // or failed.
        if (alreadyProcessing.contains(configured))
            return;
        alreadyProcessing.add(configured);
        if (configured != null) {
            imports.add(configured);
        } else if (typeName != null) {
            throw new SchemaException("Do not know where to find schema for '" + typeName + "'. Please add the location of the schema into" +
                    " the configuration.");
        } else {
            throw new SchemaException("Do not know where to find schema for namespace '" + namespaceURI + "'. Please add the location of the schema into" +
                    " the configuration.");
        }
    }
    
    /**
     * Returns map where key is namespace uri and value is a string representing
     * schema location. It is initialized from the serialization repository.
     */
    public Map getNamespaceLocationMap() {
        // Returns the live map, so entries added to it change later addImport lookups.
        initializeDefaultNamespaceLocationMap();
        return namespaceLocationMap;
    }
    
    /**
     * Replaces the namespace location map with the passed map.
     */
    public void setNamespaceLocationMap(Map namespaceLocationMap) {
        // Not synchronized. Setting a map before first use skips loading from the repository, and
        // setting null makes the next use reload it.
        this.namespaceLocationMap = namespaceLocationMap;
    }

    public void addSchemaTypeToJavaTypeMapping(Type type, String javaType) {
        // Delegates to schema with the arguments in its (javaType, type) order.
        schema.addJavaSchemaTypeMapping(javaType, type);
    }

    public boolean isParsingFacets() {
        return parsingFacets;
    }

    /**
     * Sets whether the facets should be parsed too. By default this is true.
     */
    public void setParsingFacets(boolean parsingFacets) {
        this.parsingFacets = parsingFacets;
    }

    /* Removes "." and ".." segments from the path of the endpoint. */
    public static Endpoint normalizeEndpoint(Endpoint endpoint) throws MalformedURLException {
        // Backslashes become slashes first. The tokenizer keeps the "/" delimiters, so
        // "/a/./b/../c" splits into "/", "a", "/", ".", "/", "b", "/", "..", "/", "c".
        String path = endpoint.getPath().replace('\\', '/');
        StringTokenizer tokenizer = new StringTokenizer(path, "/", true);
        ArrayList tokens = new ArrayList();
        while (tokenizer.hasMoreTokens())
            tokens.add(tokenizer.nextToken());
        
        for (int i = 0; i < tokens.size(); i++) {
            String s = (String) tokens.get(i);
            // A "." is dropped together with the "/" after it, and i-- makes the loop re-examine
            // the token that now sits at i. In the example this leaves "/", "a", "/", "b", "/",
            // "..", "/", "c".
            if (".".equals(s)) {
                tokens.remove(i);
                if (i < tokens.size())
                    tokens.remove(i);
                i--;
            }
        }
        
        for (int i = 0; i < tokens.size(); i++) {
            String s = (String) tokens.get(i);
            if ("..".equals(s)) {
                // A ".." needs "/", a segment and "/" before it, so at an index below 3 there is
                // no level to climb.
                if (i < 3)
                    throw new MalformedURLException("Absolute path can't start with '..': " + path);
                // Removes the "..", the "/" before it, the parent segment and the "/" before that.
                // In the example, ".." at index 5 removes indices 5 down to 2, leaving "/", "a",
                // "/", "c", which joins to "/a/c".
                tokens.remove(i--);
                tokens.remove(i--);
                tokens.remove(i--);
                tokens.remove(i--);
            }
        }
        
        StringBuffer pathBuffer = new StringBuffer();
        for (Iterator i = tokens.iterator(); i.hasNext(); )
            pathBuffer.append(i.next());
        
        path = pathBuffer.toString();
        // Only the path changes; the other components are taken from the original endpoint.
        return new Endpoint(endpoint.getScheme(), endpoint.getUserinfo(), endpoint.getHost(), endpoint.getPort(), endpoint.getContextPath(), path, endpoint.getFragment(), endpoint.getQuery());
    }
    
    static int cntr = 0;
    /**
     * Cached Class used as the class-wide lock, filled lazily by the guard expressions in the
     * synchronized statements.
     */
    static Class schemaParserClass;

    /**
     * Loads a class by name.
     *
     * @param  name the name of the class to load
     * @return the class requested
     * @throws NoClassDefFoundError if the class was not found
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
