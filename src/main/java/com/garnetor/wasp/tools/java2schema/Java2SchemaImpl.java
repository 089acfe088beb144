/*
 * Maps Java classes to XML Schema types and elements, building one detached xsd:schema DOM element
 * per target namespace, with the namespace derived from each class's package. A top-level
 * mapJavaType or mapSchemaType call first runs initCompiler. When a setter has flagged
 * reinitialization, initCompiler rebuilds the schema parser and the type mapping context from the
 * configured schemas. mapJavaType then looks the class up in the context and otherwise tries
 * attachment, enumeration, interface-reference and structure mapping in turn, then wraps the
 * result in literal or SOAP-encoded array types. Recursive calls for superclasses, properties and
 * array items share the definedTypes, definedElements, schema, prefix and import maps, which
 * resetCompiler clears. Class-wide defaults for excluded and included classes and internal schema
 * files are read from java2Type configuration entries once, when the class loads.
 */
package com.garnetor.wasp.tools.java2schema;

import com.garnetor.Namespaces;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.serialization.WaspSerializationHelper;
import com.garnetor.wasp.tools.common.DDTypeMappingContext;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.ClassTypeTokenizer;
import com.garnetor.wasp.tools.common.util.FieldComparator;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.beans.PropertyDescriptor;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.wasp.tools.common.Java2TypeConfig;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Implementation of Java to XML Schema mapping
 */
public class Java2SchemaImpl implements Java2Schema {
    public static final String SCHEMA_TARGETNAMESPACE = "http://vendor.example/wsdl/SchemaTypes/";
    /**
     * Shared by all instances; each constructor takes its own DocumentBuilder from it.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    private static SerializationRepository serializationRepository;
    private static PackageRepositoryImpl packageRepositoryImpl;
    private static SchemaFactory schemaFactory;
    /**
     * Filled from every java2Type configuration entry in the static block, then made unmodifiable;
     * constructors seed the per-instance internalSchemasMap, excludedClasses and includedClasses
     * from them.
     */
    private static Set excludedClassesDefault;
    private static Set includedClassesDefault;
    private static Map internalSchemasDefault;

    static {
        // initialize shared factories and configured defaults
        try {
            // Namespace awareness is needed because internal schema files parsed in defineXSD are
            // scanned for xmlns declarations and read by target namespace; validation is off, so
            // those files are parsed without grammar checks.
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilderFactory: ", e);
        }
        serializationRepository = (SerializationRepository) Context.getInstance(SerializationRepository.class);
        packageRepositoryImpl = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        schemaFactory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");

        excludedClassesDefault = UtilFactory.getSet();
        includedClassesDefault = UtilFactory.getSet();
        internalSchemasDefault = UtilFactory.getMap();
        Configurator configurator = (Configurator) Context.getInstance(Configurator.class);
        // Entries are merged rather than replaced, so two java2Type entries that each exclude one
        // class give a default set holding both names.
        Configurable[] configurables = configurator.getTopEntries("java2Type");
        for (int i = 0; i < configurables.length; i++) {
            Configurable configurable = configurables[i];
            Java2TypeConfig j2tCfg = (Java2TypeConfig)
                    configurable.narrow(Java2TypeConfig.class);
            String[] classes = j2tCfg.getExcludedClasses();
            if (classes != null) {
                for (int j = 0; j < classes.length; j++) {
                    excludedClassesDefault.add(classes[j]);
                }
            }
            classes = j2tCfg.getIncludedClasses();
            if (classes != null) {
                for (int j = 0; j < classes.length; j++) {
                    includedClassesDefault.add(classes[j]);
                }
            }
            Java2TypeConfig.XmlSchemaFile[] xmls = j2tCfg.getInternalSchemas();
            if (xmls != null) {
                for (int j = 0; j < xmls.length; j++) {
                    // Files are grouped per target namespace: two XmlSchemaFile items for the same
                    // namespace end up in one list of two file names, which defineXSD later loads
                    // in that order.
                    List schemaFiles = (List) internalSchemasDefault.get(xmls[j].getTargetNamespace());
                    if (schemaFiles == null) {
                        schemaFiles = UtilFactory.getList(10);
                        internalSchemasDefault.put(xmls[j].getTargetNamespace(), schemaFiles);
                    }
                    schemaFiles.add(xmls[j].getFileName());
                }
            }
        }
        // From here on the defaults are read-only; any change must go to the per-instance
        // collections built in the constructor.
        excludedClassesDefault = Collections.unmodifiableSet(excludedClassesDefault);
        includedClassesDefault = Collections.unmodifiableSet(includedClassesDefault);
        internalSchemasDefault = Collections.unmodifiableMap(internalSchemasDefault);
    }


    /**
     * Creates the empty result document and parses internal schema resources in defineXSD.
     */
    private DocumentBuilder documentBuilder;
    private Document document;                                  // schema document builder, all created XML Schema

    /**
     * Cached result of mapping byte[] for attachment classes, so that mapping is done once per
     * compilation run; resetCompiler clears it.
     */
    private QName messageAttachmentQName;                       // generated MessageAttachment qname
    /**
     * QNames of every complex, simple and array type generated in this run; it is checked before a
     * type is built, which prevents duplicates and ends recursion on self-referencing classes.
     */
    private Set definedTypes;
    private Set definedElements;                                // element qnames and their "element & type" signatures
    /**
     * Counter appended to element names in mapSchemaType when a name is reused with a different
     * type signature.
     */
    private int elementUnique;
    private Map namespaceToSchemaMap;                         // tns -> element
    private Map namespaceToPrefixMap;                         // "tns & namespace" -> prefix, "tns &&" marks a scanned schema
    private Map namespaceToImportsMap;                        // tns, then ns -> xsd:import element

    // parameters for XMLSchema mapping
    private Map internalSchemasMap;                             // namespace -> list of internal XMLSchema resource filenames
    /**
     * Passed to ClassHelper.getSuperClass to decide which superclass, if any, a structure extends.
     */
    private Map inheritanceMapping;
    /**
     * Package name to namespace; getTargetNamespace also writes into it, caching namespaces it
     * derives for unmapped packages.
     */
    private Map packageNamespaceMap;
    private Set excludedClasses;
    private Set includedClasses;
    private boolean javaMappingExtension;
    private boolean enableStructures;
    private boolean sortingFields;
    private int soapEncoding;
    private boolean multidimArrays;
    /**
     * Context used for all type lookups; initCompiler replaces it whenever reinitialize is set.
     */
    private TypeMappingContext typeMappingContext;
    private TypeMappingContext suppliedTypeMappingContext;      // context set by the caller, if any
    private String serializationID;
    private String encodingURI;
    private int protocol = Java2WSDL.PROTOCOL_SOAP11;
    /**
     * Schema or WSDL locations parsed into the schema parser by initCompiler; both sets are
     * handled alike there.
     */
    private Set referencedSchemas;
    private Set insertedSchemas;
    private SchemaParser schemaParser;
    private Processing processing;
    /**
     * Zero disables debugging output; a positive value is the longest message, in characters, that
     * debugging prints before cutting it.
     */
    private int verbose;
    /**
     * Starts true so the first top-level mapping call builds the parser and context; every setter
     * that affects them sets it again.
     */
    private boolean reinitialize = true;

    /**
     * Constructor for Java2Schema.
     */
    public Java2SchemaImpl() {
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder: ", e);
        }
        // All generated schema elements are created in this document unless setSchemaBuilder
        // supplies another one.
        document = documentBuilder.newDocument();
        messageAttachmentQName = null;
        definedTypes = UtilFactory.getSet();
        definedElements = UtilFactory.getSet();
        elementUnique = 0;
        namespaceToSchemaMap = UtilFactory.getMap();
        namespaceToPrefixMap = UtilFactory.getMap();
        namespaceToImportsMap = UtilFactory.getMap();

        // Internal schema locations start from the configured defaults and may then be extended
        // through getInternalSchemas.
        internalSchemasMap = UtilFactory.getMap(internalSchemasDefault);
        inheritanceMapping = UtilFactory.getMap();
        packageNamespaceMap = UtilFactory.getMap();
        javaMappingExtension = true;

        excludedClasses = UtilFactory.getSet(excludedClassesDefault);
        includedClasses = UtilFactory.getSet(includedClassesDefault);
        referencedSchemas = UtilFactory.getSet();
        insertedSchemas = UtilFactory.getSet();
        schemaParser = null;

        enableStructures = true;
        sortingFields = true;
        // Literal use is the default, which matches the null encodingURI set below.
        soapEncoding = SOAP_USE_LITERAL;
        multidimArrays = true;
        // The serialization ID comes from the package repository and, together with encodingURI,
        // selects the repository context and namespace locations.
        serializationID = packageRepositoryImpl.getDefaultSerializationID();
        encodingURI = null;                                     // only for SOAP encoding
        // NOTE: compiler may be reinitialized according this value
        typeMappingContext = typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI,
                                                           "java");
		// schemaParser is still null here, so this call does nothing; the context is rebuilt with
		// parsed schemas by initCompiler on the first top-level mapping call.
		setTypeMappingContextSchema();
        processing = null;
        verbose = 0;
    }

    /**
     * Resets compilation process and clear the XML Schema compilation state.
     * It does not change compilation parameters.
     */
    public void resetCompiler() {
        // Forces the next top-level mapping call to rebuild the parser and context; the DOM
        // document is kept, so elements created earlier stay in it but are no longer tracked by
        // the maps below.
        reinitialize = true;
        messageAttachmentQName = null;
        definedTypes = UtilFactory.getSet();
        definedElements = UtilFactory.getSet();
        elementUnique = 0;
        namespaceToSchemaMap = UtilFactory.getMap();
        namespaceToPrefixMap = UtilFactory.getMap();
        namespaceToImportsMap = UtilFactory.getMap();
    }

    /**
     * Gets schema qname per given Java class.
     */
    public QName mapJavaType(Class typeClass) {
        // Passing toplevel as true makes initCompiler run first; a null schemaSet means touched
        // xsd:schema elements are not collected.
        return mapJavaType(typeClass, true, null);
    }

    /**
     * Gets schema qname per given Java class collecting XMLSchema tags
     * (xsd:schema, xsd:element) to schemaSet set.
     */
    public QName mapJavaType(Class typeClass, Set schemaSet) {
        return mapJavaType(typeClass, true, schemaSet);
    }

    /**
     * Gets element qname per given Java class and provided type qname.
     */
    public QName mapSchemaType(Class typeClass, QName schemaElement, QName schemaType) {
        // The element is always placed in the fixed namespace used by the five-argument
        // mapSchemaType, whatever namespace schemaElement carries.
        return mapSchemaType(typeClass, schemaElement, schemaType, null, true);
    }

    /**
     * Gets element qname per given Java class and provided type qname collecting
     * XMLSchema tags (xsd:schema, xsd:element) to schemaSet set.
     */
    public QName mapSchemaType(Class typeClass, QName schemaElement, QName schemaType, Set schemaSet) {
        return mapSchemaType(typeClass, schemaElement, schemaType, schemaSet, true);
    }

    /**
     * Sets created XML Schema content from external XML builder.
     */
    public void setSchemaBuilder(Document schemaDocument) {
        // Elements created after this call belong to the given document; xsd:schema elements
        // already registered in namespaceToSchemaMap are left as they are.
        document = schemaDocument;
    }

    /**
     * Returns all created XML Schema records identified by target namespace:
     * {@link java.lang.String String} - {@link org.w3c.dom.Element Element}.
     */
    public Map getAllSchemas() {
        // Returns the internal map itself, so later mapping calls keep adding to what the caller
        // holds; internal schemas loaded by defineXSD appear here under their own target
        // namespaces.
        return namespaceToSchemaMap;
    }

    /**
     * Returns xsd:import elements created in the schema of given target namespace.
     */
    public Set getImportReferences(String targetNamespace) {
        // Imports are recorded per importing schema's target namespace and then per imported
        // namespace; a schema that imports nothing yields a new empty set.
        Map crossRef = (Map) namespaceToImportsMap.get(targetNamespace);
        if (crossRef == null) return UtilFactory.getSet();
        return UtilFactory.getSet(crossRef.values());
    }

    /**
     * Gets internal XML Schema locations - namespace:
     * {@link java.lang.String String} - filename {@link java.util.List List[String]}.
     */
    public Map getInternalSchemas() {
        return internalSchemasMap;
    }

    /**
     * Returns strategy for elemental or structural wrapper naming:
     * package name : namespace {@link java.util.Map Map[String, String]}.
     */
    public Map getPackageMapping() {
        return packageNamespaceMap;
    }

    /**
     * Sets strategy for elemental or structural wrapper naming:
     * package name : namespace {@link java.util.Map Map[String, String]}.
     */
    public void setPackageMapping(Map packageNamespaceMap) {
        this.packageNamespaceMap = packageNamespaceMap;
    }

    /**
     * Represents mode how interfaces are mapped (value 0x10 = enabled structures,
     * value 0x11 = disabled). When enabled, only java.rmi.Remote types are mapped
     * as interref and other interfaces as structures; otherwise every interface is interref.
     */
    public int getInterfaceMappingMode() {
        // Returns 16 when interfaces become structures and 17 when every interface becomes an
        // interface reference, matching the 0x10 and 0x11 values described above.
        return enableStructures ? 16 : 17;
    }

    /**
     * Represents mode how interfaces are mapped (value 0x10 = enabled structures,
     * value 0x11 = disabled). When enabled, only java.rmi.Remote types are mapped
     * as interref and other interfaces as structures; otherwise every interface is interref.
     */
    public void setInterfaceMappingMode(int mode) {
        // Any value other than the two mode constants is rejected with a RuntimeException, leaving
        // enableStructures unchanged.
        if (mode == MODE_INTERFACE_TO_STRUCTURE)
            enableStructures = true;
        else if (mode == MODE_INTERFACE_TO_REMOTE_REF)
            enableStructures = false;
        else
            throw new RuntimeException("Unsupported InterfaceMappingMode: " + mode);
    }

    /**
     * Gets type mapping context.
     */
    public TypeMappingContext getTypeMappingContext() {
        return typeMappingContext;
    }

    /**
     * Sets type mapping context.
     */
    public void setTypeMappingContext(TypeMappingContext typeMappingContext) {
        this.reinitialize = true;
        // The context is also stored as suppliedTypeMappingContext so that initCompiler keeps it
        // instead of creating a new one from the repository or the datatype processing.
        this.typeMappingContext = typeMappingContext;
        this.suppliedTypeMappingContext = typeMappingContext;
    }

    /**
     * Returns inheritance mapping: package name : package mapping {@link java.util.Map Map}.
     */
    public Map getInheritanceMapping() {
        return inheritanceMapping;
    }

    /**
     * Tests if Java type class mapping to XML Schema includes mapping extension (java-type).
     */
    public boolean isJavaMappingExtension() {
        return javaMappingExtension;
    }

    /**
     * Sets if Java type class mapping to XML Schema includes mapping extension (java-type).
     */
    public void setJavaMappingExtension(boolean javaMappingExtension) {
        this.javaMappingExtension = javaMappingExtension;
    }

    /**
     * Sets inheritance mapping: package name : package mapping {@link java.util.Map Map}.
     */
    public void setInheritanceMapping(Map inheritanceMapping) {
        this.inheritanceMapping = inheritanceMapping;
    }

    /**
     * Gets explicitly excluded Java classes - it is {@link java.util.Set Set[String]}
     * of excluded class names or package patterns (package.*).
     */
    public Set getExcludedClasses() {
        return excludedClasses;
    }

    /**
     * Gets explicitly included Java classes - it is {@link java.util.Set Set[String]}
     * of included class names.
     */
    public Set getIncludedClasses() {
        return includedClasses;
    }

    /**
     * Sets schemas for use in Java to XML Schema mapping.
     */
    public void setMappingSchemas(Set referencedSchemas, Set insertedSchemas) {
        reinitialize = true;
        // The sets are parsed only at the next top-level mapping call, because reinitialize is set
        // here.
        this.referencedSchemas = UtilFactory.getSet(referencedSchemas);
        this.insertedSchemas = UtilFactory.getSet(insertedSchemas);
    }

    /**
     * Tests for class inclusion for XML Schema mapping.
     */
    public boolean testClassInclusion(String className) {
        // An explicit inclusion wins over any exclusion; otherwise a class is excluded by its
        // exact name or by its own package pattern. For a.b.C the pattern tested is a.b.*, so an
        // entry a.* does not exclude it.
        if (includedClasses.contains(className)) return true;
        String classPackage = ClassHelper.getPackage(className) + ".*";
        return !(excludedClasses.contains(className) || excludedClasses.contains(classPackage));
    }

    /**
     * Sorting of fields in XML Schema structures should be performed.
     */
    public boolean isSortingFields() {
        return sortingFields;
    }

    /**
     * Sorting of fields in XML Schema structures should be performed.
     */
    public void setSortingFields(boolean sortingFields) {
        this.sortingFields = sortingFields;
    }

    /**
     * Returns version of SOAP encoding (value [0 = encoded use, 1 = literal use]).
     */
    public int getSOAPEncoding() {
        return soapEncoding;
    }

    /**
     * Sets version of SOAP encoding (value 0 = encoded use, value 1 = literal use).
     */
    public void setSOAPEncoding(int soapEncoding) {
        this.reinitialize = true;
        this.soapEncoding = soapEncoding;
        // The URI is null for literal use; for encoded use it is the SOAP 1.2 encoding URI when
        // protocol is SOAP 1.2 and the SOAP 1.1 one otherwise, so setProtocol must reapply it.
        this.encodingURI = (soapEncoding != SOAP_USE_ENCODED ? null : protocol == Java2WSDL.PROTOCOL_SOAP12 ?
                "http://www.w3.org/2002/06/soap-encoding" : "http://schemas.xmlsoap.org/soap/encoding/");
    }

    /**
     * Sets the SOAP protocol (304 = SOAP 1.1, 305 = SOAP 1.2) whose encoding URI encoded use takes.
     */
    public void setProtocol(int protocol) {
        this.protocol = protocol;
        // Re-running setSOAPEncoding recomputes encodingURI for the new protocol and sets
        // reinitialize, so setProtocol and setSOAPEncoding may be called in either order.
        setSOAPEncoding(soapEncoding);
    }

    /**
     * Tests if collection arrays should be mapped as multidimensional arrays.
     */
    public boolean isMultidimArrays() {
        return multidimArrays;
    }

    /**
     * Sets if collection arrays should be mapped as multidimensional arrays.
     */
    public void setMultidimArrays(boolean multidimArrays) {
        this.multidimArrays = multidimArrays;
    }

    /**
     * Sets override datatype processing for schema types.
     */
    public void setDDProcessing(Processing processing) {
        this.reinitialize = true;
        this.processing = processing;
    }

    /**
     * Gets override datatype processing for schema types.
     */
    public Processing getDDProcessing() {
        return processing;
    }

    /**
     * Sets the mapping verbose mode.
     */
    public void setVerbose(boolean verbose) {
        // True goes through setVerbose(0), which selects the default limit of 142 characters;
        // false turns messages off.
        if (verbose)
            setVerbose(0);
        else
            this.verbose = 0;
    }

    /**
     * Sets the mapping verbose mode and maximal message length to print.
     */
    public void setVerbose(int length) {
        // A negative length disables output, zero selects 70*2+2 = 142 characters, and any
        // positive value is used as is; for example setVerbose(80) prints at most 80 characters of
        // each message.
        if (length < 0)
            this.verbose = 0;
        else if (length == 0)
            this.verbose = 70*2+2;
        else
            this.verbose = length;
    }

    /**
     * Tests the mapping verbose mode.
     */
    public boolean isVerbose() {
        return verbose > 0;
    }

    /**
     * Gets current serialization identifier.
     */
    public String getSerializationID() {
        return serializationID;
    }

    /**
     * Sets current serialization identifier.
     */
    public void setSerializationID(String serializationID) {
        this.reinitialize = true;
        this.serializationID = serializationID;
    }

    /**
     * The parser gets the repository's namespace-to-location map for the current serialization ID
     * and encoding, so references to those namespaces can be resolved while mapping schemas are
     * parsed.
     */
    private SchemaParser createSchemaParser() {
        SchemaParser schemaParser = schemaFactory.newSchemaParser();
        schemaParser.setNamespaceLocationMap(serializationRepository.getNamespaceLocationMap(
                serializationID, encodingURI));
        return schemaParser;
    }

	private void setTypeMappingContextSchema() {
		try {
			// Nothing is done before initCompiler has created a parser; afterwards the parsed
			// schemas are resolved and handed to the current context.
			if (schemaParser != null) {
				schemaParser.resolve();
				typeMappingContext.setSchema(schemaParser.getSchema(), true);
			}
		} catch (SchemaException e) {
			// Resolution failures are rethrown unchecked, so a bad mapping schema stops the
			// mapping call that triggered initCompiler.
			throw new RuntimeWrappedException(
				"Exception occured while parsing schemas",
				e);
		}
	}
    /**
     * Appends given XML Schema to type mapping context (xsd location or wsdl URI).
     */
    private void parseMappingSchema(String schemaFile) {
        Exception schemaException = null;
        Exception wsdlException = null;
        // A location without a colon is taken as a file path, so types.xsd becomes file:types.xsd;
        // a location that has a scheme is left as is.
        if (schemaFile.indexOf(':') < 0)
            schemaFile = "file:"+schemaFile;
        try {
            // The file is first read as WSDL and its types section fed into the shared
            // schemaParser; only if that fails is it parsed as a plain schema.
            XMLSchemaUtil.parseTypes(WSDLUtil.readWSDL((String)null, schemaFile), schemaParser);
        } catch (Exception e) {
            wsdlException = e;
        }
        try {
            if (wsdlException != null)
                schemaParser.parse(new Endpoint(schemaFile));
        } catch (Exception e) {
            schemaException = e;
        }
        // An exception is thrown only when both attempts failed, and its message carries both
        // causes; one success is enough.
        if (wsdlException != null && schemaException != null)
            throw new RuntimeException("Referenced file is not XML Schema nor WSDL: \n"+
                    "Exception (1) Parsing XML Schema: "+schemaException+
                    "\nException (2) Parsing WSDL: "+wsdlException);
    }

    /**
     * Returns Java class target namespace (always get the same).
     */
    private String getTargetNamespace(Class typeClass) {
        return getTargetNamespace(typeClass.getName());
    }

    /**
     * Returns Java class target namespace (always get the same).
     */
    private String getTargetNamespace(String className) {
        // Each package's namespace is derived once and cached in packageNamespaceMap, so every
        // class of a package gets the same namespace for the rest of the instance's life,
        // including after resetCompiler.
        String packageName = ClassHelper.getPackage(className);
        String namespace = (String) packageNamespaceMap.get(packageName);
        if (namespace == null) {
            namespace = ClassHelper.getDefaultTargetNamespace(packageName);
            packageNamespaceMap.put(packageName, namespace);
        }
        return namespace;
    }

    /**
     * Gets Schema structure wrapper (schema element with target namespace defined).
     */
    private Element getSchemaElement(Class typeClass) {
        return getSchemaElement(typeClass.getName());
    }

    /**
     * Gets Schema structure wrapper (schema element with target namespace defined).
     */
    private Element getSchemaElement(String className) {
        String targetNamespace = getTargetNamespace(className);
        return getSchemaElementTNS(targetNamespace);
    }

    /**
     * Gets Schema structure wrapper (schema element with target namespace defined).
     */
    private Element getSchemaElementTNS(String targetNamespace) {
        // Schemas are created lazily, one per target namespace, and are never appended to the
        // document; callers reach them through getAllSchemas or the schemaSet arguments.
        Element schemaElement = (Element) namespaceToSchemaMap.get(targetNamespace);
        if (schemaElement == null) {
            schemaElement = document.createElementNS("http://www.w3.org/2001/XMLSchema", "xsd:schema");
            schemaElement.setAttribute("targetNamespace", targetNamespace);
            // Encoded use leaves local elements unqualified; literal use qualifies them with the
            // target namespace.
            if (soapEncoding == SOAP_USE_ENCODED)
                schemaElement.setAttribute("elementFormDefault", "unqualified");
            else
                schemaElement.setAttribute("elementFormDefault", "qualified");
            schemaElement.setAttribute("xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
            schemaElement.setAttribute("xmlns:tns", targetNamespace);
            // Scanning the fresh schema here seeds the prefix map with its xsd and tns
            // declarations before any type is added.
            getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
            namespaceToSchemaMap.put(targetNamespace, schemaElement);
        }
        return schemaElement;
    }

    /**
     * Gets schema targetNamespace.
     */
    private String getSchemaNamespace(Element schemaElement) {
        String targetNamespace = schemaElement.getAttribute("targetNamespace");
        // Missing attributes are mapped to the empty string, so namespaces used as map keys
        // elsewhere are never null.
        if (targetNamespace == null)
            return "";
        return targetNamespace;
    }

    /**
     * Gets prefix (extracted the first time from the given xsd:schema element).
     */
    private String getNamespacePrefix(Element schemaElement, String namespaceURI) {
        String targetNamespace = getSchemaNamespace(schemaElement);
        // first test if the schema tree was scanned for the first time
        if (namespaceToPrefixMap.get(targetNamespace+" &&") == null) {
            NamedNodeMap nodeMap = schemaElement.getAttributes();
            for (int i = 0; i < nodeMap.getLength(); i++) {
                Attr attr = (Attr) nodeMap.item(i);
                String name = attr.getName();
                String value = attr.getValue();
                if (name.equals("xmlns") || name.startsWith("xmlns:")) {
                    int index = name.indexOf(':');
                    // A default xmlns declaration maps to the empty prefix, and returned prefixes
                    // then have no colon: the result is "" rather than ":".
                    name = index >= 0 ? name.substring(index+1) : "";
                    namespaceToPrefixMap.put(targetNamespace+" & "+value, name);
                }
            }
            // The marker's value is the schema element itself; only its presence is tested above.
            namespaceToPrefixMap.put(targetNamespace+" &&", schemaElement);
        }
        String prefix = (String) namespaceToPrefixMap.get(targetNamespace+" & "+namespaceURI);
        if (prefix != null)
            return prefix+(prefix.length() > 0 ? ":" : "");
        // get well-known prefix (see Namespaces)
        prefix = (String) Namespaces.wellKnownNS.get(namespaceURI);
        if (prefix == null ||                                           // unknown or already used prefix
                schemaElement.hasAttribute("xmlns:"+prefix)) {
            prefix = null;
        } else {
            schemaElement.setAttribute("xmlns:"+prefix, namespaceURI);
        }

        if (prefix == null) {
            // A generated prefix starts at the current attribute count and counts up past any
            // taken name; a new schema with five attributes gets xns5 unless xmlns:xns5 exists
            // already.
            int nsIndex = schemaElement.getAttributes().getLength();
            while (schemaElement.hasAttribute("xmlns:xns"+nsIndex)) nsIndex++;
            prefix = "xns"+nsIndex;
            schemaElement.setAttribute("xmlns:"+prefix, namespaceURI);
        }
        // Caching the chosen prefix means every later call for the same schema and namespace
        // returns the same prefix, with a trailing colon when it is not empty.
        namespaceToPrefixMap.put(targetNamespace+" & "+namespaceURI, prefix);
        return prefix+(prefix.length() > 0 ? ":" : "");
    }

    /**
     * Creates import for referenced namespace, if does not exist yet.
     */
    private void defineImports(Element schemaElement, String targetNamespace) {
        // Nothing is imported for a null namespace or for the schema's own namespace.
        if (targetNamespace == null) return;
        String schemaTNS = getSchemaNamespace(schemaElement);
        if (targetNamespace.equals(schemaTNS)) return;
        // Loading any internal schema for the referenced namespace happens before the XML Schema
        // check, and for that namespace too.
        defineXSD(targetNamespace);
        if ("http://www.w3.org/2001/XMLSchema".equals(targetNamespace)) return;
        // At most one xsd:import per importing schema and imported namespace is created; later
        // calls find it in this map and return.
        Map imported = (Map) namespaceToImportsMap.get(schemaTNS);
        if (imported == null) {
            imported = UtilFactory.getMap();
            namespaceToImportsMap.put(schemaTNS, imported);
        }
        if (imported.get(targetNamespace) != null) return;
        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element importEl = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"import");
        // Only the namespace attribute is written; no schemaLocation is given.
        importEl.setAttribute("namespace", targetNamespace);
        // imports are placed first in the schema
        schemaElement.insertBefore(importEl, schemaElement.getFirstChild());
        imported.put(targetNamespace, importEl);
    }

    /**
     * Parse and copy schema introduced in internal namespace or located on provided filename.
     * @return true if internal schemas were loaded for given namespace
     */
    private boolean defineXSD(String targetNamespace) {
        // Internal files are loaded only when no schema is registered yet for the namespace and
        // internalSchemasMap lists files for it; otherwise the method returns false without
        // reading anything.
        if (targetNamespace != null && namespaceToSchemaMap.get(targetNamespace) == null) {
            List resourceList = (List) internalSchemasMap.get(targetNamespace);
            if (resourceList == null) return false;              // schema not found internally
            Iterator resourceIter = resourceList.iterator();
            while (resourceIter.hasNext()) {
                String resource = (String) resourceIter.next();
                try {
                    // Each resource is found through this class's class loader, and any failure to
                    // find, open or parse it becomes a RuntimeException naming the resource.
                    URL resourceURL = getClass().getClassLoader().getResource(resource);
                    InputStream inputStream = resourceURL.openStream();
                    Document xsd = documentBuilder.parse(inputStream);
                    try {
                        inputStream.close();
                    } catch (Exception obsoleteException) {
                    }
                    Element docElement = xsd.getDocumentElement();
                    // The parsed root is registered under its own targetNamespace attribute, and
                    // getNamespacePrefix later reads its existing xmlns declarations when types
                    // are added to it.
                    namespaceToSchemaMap.put(getSchemaNamespace(docElement), docElement);
                    debugging("NOTE: XSD file '"+resourceURL.toExternalForm()+
                            "' was imported due to target namespace '"+targetNamespace+"' definition.");
                } catch (Exception e) {
                    throw new RuntimeException(
                            "Can't parse internal XSD '"+resource+"': "+e.getMessage());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Initialize compiler, preparse supplied XML Schemas and
     * setup encoding and serialization.
     */
    private void initCompiler() {
        // Runs only after construction or after a setter or resetCompiler set reinitialize; the
        // flag is cleared first, so nested mapping calls do not repeat the work.
        if (!reinitialize) return;
        reinitialize = false;
        this.schemaParser = createSchemaParser();
        // Datatype processing, when set, takes the place of the context from the serialization
        // repository.
        // A context set by the caller is kept.
        if (suppliedTypeMappingContext != null)
            typeMappingContext = suppliedTypeMappingContext;
        else if (processing != null)
            typeMappingContext = new DDTypeMappingContext(processing, null, encodingURI);
        else
            typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI,
                                                        "java");
        try {
            // Referenced and inserted schemas are both parsed into the same new parser, referenced
            // ones first; the first failure stops initialization with a wrapped exception.
            Iterator schemaIterator = referencedSchemas.iterator();
            while (schemaIterator.hasNext())
                parseMappingSchema((String) schemaIterator.next());
            schemaIterator = insertedSchemas.iterator();
            while (schemaIterator.hasNext())
                parseMappingSchema((String) schemaIterator.next());

        } catch (Exception e) {
            throw new RuntimeWrappedException("Exception occured while parsing schemas", e);
        }
        // The resolved result of all parsed schemas becomes the context's schema, so lookups in
        // getJavaType and ClassTypeTokenizer can see types they define.
        setTypeMappingContextSchema();
    }

    /**
     * Gets schema qname per given Java class.
     */
    private QName mapJavaType(Class typeClass, boolean toplevel, Set schemaSet) {
        // Only top-level calls initialize the compiler; nested calls for superclasses, properties
        // and attachments use the state already set up.
        if (toplevel) initCompiler();
        debugging(">>> Mapping Java type '"+typeClass+"'");
        // test for type existence in mapping context
        QName typeQName;
        // find embeded or defined XML Schema types
        if ((typeQName = getJavaType(typeClass)) != null)
            return typeQName;

        ClassTypeTokenizer classTypeTokenizer;
        try {
            // The tokenizer splits the class into its component class and array dimension count; a
            // schema failure while doing so is rethrown unchecked.
            classTypeTokenizer = new ClassTypeTokenizer(typeClass, typeMappingContext);
        } catch (SchemaException e) {
            throw new RuntimeWrappedException(e);
        }

        typeQName = classTypeTokenizer.getQName();
        // A QName found by the tokenizer may belong to an internal namespace, so its schema is
        // loaded before use.
        if (typeQName != null)                                  // embeded mapping
            defineXSD(typeQName.getNamespaceURI());             // get the appropriate schema

        // MessageAttachment mapping
        if (typeQName == null)
            typeQName = mapJavaTypeAttachment(classTypeTokenizer.getTypeClass(), schemaSet);
        // Enumeration type mapping
        if (typeQName == null)
            typeQName = mapJavaTypeEnumeration(classTypeTokenizer.getTypeClass(), schemaSet);
        // When no mapping has matched yet, the class itself is tested for interface-reference
        // mapping; a QName already in the interface-reference namespace is normalized to the
        // standard interface-reference type.
        if (typeQName == null) {
            typeQName = mapJavaTypeInterref(classTypeTokenizer);
        } else if (Constants.IREF_TYPE_QNAME.getNamespaceURI().equals(typeQName.getNamespaceURI())) {
            typeQName = mapJavaTypeInterref(null);
        }
        // mapping structure, if another type mapping does not fit
        if (typeQName == null)
            typeQName = createJavaType(classTypeTokenizer, schemaSet);
        // create array type when array signature presented
        if (soapEncoding == SOAP_USE_LITERAL)
            typeQName = createLiteralJavaTypeArray(typeQName, classTypeTokenizer, schemaSet);
        else {
            if (multidimArrays)
                typeQName = createEncodedJavaTypeMultiArray(typeQName, classTypeTokenizer, schemaSet);
            else
                typeQName = createEncodedJavaTypeSingleArray(typeQName, classTypeTokenizer, schemaSet);
        }
        return typeQName;
    }

    /**
     * Gets element qname per given Java class and provided type qname collecting
     * XMLSchema tags (xsd:schema, xsd:element) to schemaSet set.
     */
    private QName mapSchemaType(Class typeClass, QName schemaElement, QName schemaType, Set schemaSet, boolean toplevel) {
        if (toplevel) initCompiler();
        // Elements always live in this fixed namespace, whatever namespace the caller's element
        // QName has; its schema is registered and collected like the type schemas.
        String targetNamespace = "http://vendor.example/xsd/SchemaTypes/";
        schemaElement = new QName(targetNamespace, schemaElement.getLocalPart());
        Element schemaEl = getSchemaElementTNS(targetNamespace);
        if (schemaSet != null) schemaSet.add(schemaEl);
        // A null class or any non-primitive class makes the element nillable, and nillability is
        // part of the signature checked below.
        boolean isNillable =  (typeClass == null || !typeClass.isPrimitive());
        String nillable = isNillable ? " # [nillable]" : "";
        // An existing name is reused only when the recorded signature (element, type and
        // nillability) matches; otherwise a suffix is added. For example, in defined as xsd:string
        // and then requested as xsd:int becomes in_1 on a fresh compiler.
        if (definedElements.contains(schemaElement)) {
            if (definedElements.contains(schemaElement+" & "+schemaType+nillable))
                return schemaElement;
            else do     // create unique name
                schemaElement = new QName(targetNamespace,
                        schemaElement.getLocalPart()+"_"+(++elementUnique));
            while (definedElements.contains(schemaElement));
        }

        // Both the element QName and its signature string are recorded in definedElements, so
        // later requests can tell a matching reuse from a name clash.
        definedElements.add(schemaElement);
        // add unique signature
        definedElements.add(schemaElement+" & "+schemaType+nillable);

        // An import for the type's namespace is added, or an internal schema loaded, before the
        // type reference is written.
        defineImports(schemaEl, schemaType.getNamespaceURI());
        // Create top level element
        Document schemaDoc = schemaEl.getOwnerDocument();
        String xsdPrefix = getNamespacePrefix(schemaEl, "http://www.w3.org/2001/XMLSchema");

        Element elemDef  = schemaDoc.createElementNS
                        ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"element");
        elemDef.setAttribute("name", schemaElement.getLocalPart());

        // In literal use an xsd:anyType element gets no type attribute, since an element without a
        // type is anyType by the XML Schema rules; every other type is written with a prefix from
        // this schema.
        if (soapEncoding != SOAP_USE_LITERAL ||
            !"http://www.w3.org/2001/XMLSchema".equals(schemaType.getNamespaceURI()) ||
            !"anyType".equals(schemaType.getLocalPart())) {
              String xmlns = getNamespacePrefix(schemaEl, schemaType.getNamespaceURI());
              elemDef.setAttribute("type", xmlns+schemaType.getLocalPart());
        }
        // gets element with nillable attribute
        if(isNillable)
            elemDef.setAttribute("nillable", "true");
        schemaEl.appendChild(elemDef);
        debugging(">>> Mapping Schema type: '"+schemaType+"' " +"-> element '"+schemaElement+"'");
        return schemaElement;
    }

    /**
     * Maps attachment types (MessageAttachment) to the byte array schema type.
     */
    private QName mapJavaTypeAttachment(Class typeClass, Set schemaSet) {
        // A class counts as an attachment when the context reports a MIME type for its name; all
        // such classes share one byte[] mapping.
        if (typeMappingContext.getAttachmentMimeType(typeClass.getName()) != null) {
            debugging("    Mapping MessageAttachment class");
            if (messageAttachmentQName == null) {
                // attachments are mapped as byte array
                messageAttachmentQName = mapJavaType(byte[].class, false, schemaSet);
            }
            return messageAttachmentQName;
        }
        return null;
    }

    /**
     * Gets schema qname per given Java class.
     */
    private QName mapJavaTypeEnumeration(Class typeClass, Set schemaSet) {
        // test enumeration: java.lang.Object extending, no array, interface etc.
        if (typeClass.isArray() || typeClass.isInterface() || typeClass.isPrimitive()) return null;
        // Only classes that directly extend Object and implement no interfaces can be
        // enumerations.
        if (typeClass.getSuperclass() != Object.class)
            return null;
        // only class that extends Object
        if (typeClass.getInterfaces() != null && typeClass.getInterfaces().length > 0) return null;
        // all constructors must be private
        Constructor[] constructors = typeClass.getConstructors();
        // getConstructors lists only public constructors, none of which can be private, so any
        // public constructor rules the class out.
        for (int i = 0; i < constructors.length; i++) {
            int modifiers = constructors[i].getModifiers();
            if (!Modifier.isPrivate(modifiers)) return null;
        }
        
        boolean hasEnums = false;
        Field[] typeFields = typeClass.getDeclaredFields();
        // Every declared field must be private or public static final, and at least one public
        // static final field must have the class's own type. For example, a class with a private
        // constructor, public static final Color RED and GREEN, and a private String name
        // qualifies.
        for (int i = 0; i < typeFields.length; i++) {
            int modifiers = typeFields[i].getModifiers();
            // all fields are private or (public static final)
            if (!Modifier.isPrivate(modifiers)) {
                if (!(Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers)))
                    return null;
                else if (typeFields[i].getType().equals(typeClass))
                   hasEnums = true;
            }
        }
        if (!hasEnums) return null;

        String typeTNS = getTargetNamespace(typeClass);
        Element schemaElement = getSchemaElement(typeClass);
        if (schemaSet != null) schemaSet.add(schemaElement);
        // create simpleType in result
        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass));
        // A type already created in this run is returned without adding its schema content a
        // second time.
        if (definedTypes.contains(typeQName))
            return typeQName;
        definedTypes.add(typeQName);
        debugging("    Creating enumeration type '"+typeQName+"'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"simpleType");
        newType.setAttribute("name", typeQName.getLocalPart());
        schemaElement.appendChild(newType);
        Element elemRestr = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"restriction");
        // Enumerations are written as restrictions of xsd:string, with one enumeration value per
        // public field of the class's own type, using the field name as the value; in the example
        // above this gives RED and GREEN.
        elemRestr.setAttribute("base", xsdPrefix+"string");
        newType.appendChild(elemRestr);
        for (int i = 0; i < typeFields.length; i++) {
            if (Modifier.isPublic(typeFields[i].getModifiers()) &&
                    typeFields[i].getType().equals(typeClass)) {
                Element typeEnum = document.createElementNS
                        ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"enumeration");
                typeEnum.setAttribute("value", typeFields[i].getName());
                elemRestr.appendChild(typeEnum);
            }
        }
        debugging("    newType: '"+newType.toString()+"' name='"+newType.getAttribute("name")+"'");
        return typeQName;
    }

    /**
     * Finds type in the mapping context. Embeded or registred type mapping requires
     * being defined imported.
     */
    private QName getJavaType(Class typeClass) {
        try {
            QName typeQName = typeMappingContext.getSchemaType(SignatureHelper.convertName(typeClass));
            // A registered type in the interface-reference namespace is mapped to the standard
            // interface-reference type, which also loads the matching internal schema.
            if (typeQName != null && Constants.IREF_TYPE_QNAME.getNamespaceURI().equals(typeQName.getNamespaceURI()))
                return mapJavaTypeInterref(null);
            // get the appropriate schema if the type is not embeded (lit, enc)
            if (typeQName != null)
                defineXSD(typeQName.getNamespaceURI());
            return typeQName;
        } catch (SchemaException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * If given class represents interface or interface extending java.rmi.Remote
     * it returns interref QName representation.
     */
    private QName mapJavaTypeInterref(ClassTypeTokenizer classTypeTokenizer) {
        boolean isIref;
        if (classTypeTokenizer != null) {
            Class typeClass = classTypeTokenizer.getTypeClass();
            // With structures enabled only java.rmi.Remote subtypes become references, and other
            // interfaces fall through to structure mapping; with structures disabled every
            // interface does, and remote classes that are not interfaces do not.
            if (!enableStructures)
                isIref = typeClass.isInterface();
            else
                isIref =
                        java.rmi.Remote.class.
                        isAssignableFrom(typeClass);
        } else
            isIref = true;
        // A null tokenizer means the caller already knows the type is an interface reference.
        if (isIref) {
            if (classTypeTokenizer != null)
                debugging("    Class '"+classTypeTokenizer.getTypeClass()+"' is interref");
            // The internal schema for the encoded or the literal reference namespace is loaded by
            // the current use, but the QName returned is the same in both cases.
            if (soapEncoding == SOAP_USE_ENCODED)
                defineXSD(Constants.IREF_TYPE_QNAME.getNamespaceURI());
            else
                defineXSD(Constants.IREF_LITERAL_TYPE_QNAME.getNamespaceURI());
            return Constants.IREF_TYPE_QNAME;
        }
        return null;
    }

    /**
     * Creates complex schema type for the class structure.
     */
    private QName createJavaType(ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        // A null tokenizer yields null, so mapJavaType's own null check decides what follows.
        if (classTypeTokenizer == null) return null;
        Class typeClass = classTypeTokenizer.getTypeClass();
        String typeTNS = getTargetNamespace(typeClass);
        Element schemaElement = getSchemaElement(typeClass);
        if (schemaSet != null) schemaSet.add(schemaElement);
        // create complexType in result
        QName typeQName = new QName(typeTNS, ClassHelper.getFlatName(typeClass));
        // The type name is added to definedTypes before its properties are mapped, so a property
        // of the class's own type finds it here and returns, instead of recursing without end.
        if (definedTypes.contains(typeQName))
            return typeQName;
        definedTypes.add(typeQName);
        debugging("    Creating structure type '"+typeQName+"'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        Element newType = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexType");
        newType.setAttribute("name", typeQName.getLocalPart());
        // The complexType is appended before nested mappings run, so types created for
        // superclasses and properties follow it in the schema.
        schemaElement.appendChild(newType);
        // create java-type annotation
        if (javaMappingExtension) {
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix+"annotation");
            createJavaTypeAppInfo(schemaElement, annotation, xsdPrefix, typeClass.getName());
            newType.appendChild(annotation);
        }

        // insert complex content extension if class extends superclass (also interface)
        Element toAppend = newType;
        Class inheritClass = ClassHelper.getSuperClass(typeClass, inheritanceMapping);

        // The superclass is used only if it passes testClassInclusion; an excluded superclass is
        // logged and the type becomes a plain sequence that still leaves out the superclass's
        // properties below.
        if (inheritClass != null) {
            debugging("    Inheritance used: "+classTypeTokenizer.getClassName()+" -> "+inheritClass.getName());
            if (testClassInclusion(inheritClass.getName())) {
                Element complexContentEl = document.createElementNS
                        ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexContent");
                newType.appendChild(complexContentEl);
                debugging("    { Mapping super class {");
                QName btQName = mapJavaType(inheritClass, false, schemaSet);
                debugging("    }}");
                String prefix = getNamespacePrefix(schemaElement, btQName.getNamespaceURI());
                // An import for the base type's namespace is added when it differs from this
                // schema's namespace.
                defineImports(schemaElement, btQName.getNamespaceURI());
                Element extensionEl = document.createElementNS
                        ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"extension");
                extensionEl.setAttribute("base", prefix+btQName.getLocalPart());
                complexContentEl.appendChild(extensionEl);
                toAppend = extensionEl;
            } else
                debugging("    Super class '"+inheritClass.getName()+"' is forbidden");
        }

        // create sequence on the complexType or on the extension end
        Element newTypeSQ = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"sequence");
        toAppend.appendChild(newTypeSQ);

        Map mappedProps = Collections.EMPTY_MAP;
        Map inheritProps = Collections.EMPTY_MAP;
        // Property lookup failures are swallowed, leaving an empty map, so a class whose
        // properties cannot be read becomes a type with an empty sequence.
        try { mappedProps = WaspSerializationHelper.getProperties(typeClass, false); } catch (Exception e) { };
        try {
            if (inheritClass != null)
                inheritProps = WaspSerializationHelper.getProperties(inheritClass);
        } catch (Exception e) { }

        Iterator iterator = null;
        // With sorting on, properties are written in FieldComparator order; otherwise they follow
        // the map's own iteration order.
        if (sortingFields) {
            TreeSet sortedSet = new TreeSet(FieldComparator.newInstance());
            sortedSet.addAll(mappedProps.keySet());
            iterator = sortedSet.iterator();
        } else
            iterator = mappedProps.keySet().iterator();

        while (iterator.hasNext()) {
            String propName = (String) iterator.next();
            // only non-inheritance attributes
            if (inheritProps.containsKey(propName)) continue;
            Object obj = mappedProps.get(propName);
            Class propType = null;
            if (obj == null)
                continue;
            else if (obj instanceof Field)
                propType = ((Field) obj).getType();
            else if (obj instanceof PropertyDescriptor)
                propType = ((PropertyDescriptor)obj).getPropertyType();
            // Entries that are neither a Field nor a PropertyDescriptor, or that have no type, are
            // skipped.
            if (propType == null)
                continue;           // property does not support reflection (neither field nor property method found)
            debugging("    { Mapping property {");
            // Each property type is mapped recursively without reinitializing, and its schema is
            // collected in the same schemaSet.
            QName propQName = mapJavaType(propType, false, schemaSet);
            debugging("    }}");
            defineImports(schemaElement, propQName.getNamespaceURI());
            Element propEl = document.createElementNS
                    ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"element");
            propEl.setAttribute("name", propName);
            // As in mapSchemaType, literal xsd:anyType properties get no type attribute; primitive
            // properties are the only ones left non-nillable.
            if (soapEncoding != SOAP_USE_LITERAL ||
                !"http://www.w3.org/2001/XMLSchema".equals(propQName.getNamespaceURI()) ||
                !"anyType".equals(propQName.getLocalPart())) {
                String prefix = getNamespacePrefix(schemaElement, propQName.getNamespaceURI());
                propEl.setAttribute("type", prefix+propQName.getLocalPart());
            }
            // gets element with nillable attribute
            if(propType == null || !propType.isPrimitive())
                propEl.setAttribute("nillable", "true");
            newTypeSQ.appendChild(propEl);
        }
        debugging("    newType: '"+newType.toString()+"' name='"+newType.getAttribute("name")+"'");
        return typeQName;
    }

    /**
     * Creates appinfo for given type name (annotation).
     */
    private void createJavaTypeAppInfo(Element schema, Element annotation, String xsdPrefix, String className) {
        // The Java class name is recorded as a java-type element inside xsd:appinfo, and the Java
        // namespace prefix is declared on the schema element on first use.
        Element appInfo = annotation.getOwnerDocument().createElementNS("http://www.w3.org/2001/XMLSchema",xsdPrefix+"appinfo");
        String javaPrefix = getNamespacePrefix(schema, Namespaces.JAVA_NS);
        Element javaType = annotation.getOwnerDocument().createElementNS(Namespaces.JAVA_NS, javaPrefix+"java-type");
        javaType.setAttribute("name", className);
        appInfo.appendChild(javaType);
        annotation.appendChild(appInfo);
    }

    /**
     * Creates array qname and associated types (multidim array).
     */
    private QName createLiteralJavaTypeArray(QName typeQName, ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        // Literal arrays are placed in the schema of the component class's package and get one
        // named type per dimension.
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) return typeQName;
        Class typeClass = classTypeTokenizer.getTypeClass();
        Element schemaElement = getSchemaElement(typeClass);
        if (schemaSet != null) schemaSet.add(schemaElement);
        QName arrayQName = typeQName;
        // traverse not to creating duplicate types
        String targetNamespace = getSchemaNamespace(schemaElement);
        // Each level wraps the previous one: String[][] mapped to xsd:string gives ArrayOfstring
        // and then ArrayOfArrayOfstring, and a level already in definedTypes is reused rather than
        // rebuilt.
        for (int dims = 1; dims <= classTypeTokenizer.getArrayDimensionsCount(); dims++) {
            QName newArrayQName = new QName(targetNamespace, "ArrayOf"+arrayQName.getLocalPart());
            if (definedTypes.contains(newArrayQName))
                arrayQName = newArrayQName;
            else {
                definedTypes.add(newArrayQName);
                debugging("    Creating array type: '"+newArrayQName+"'");
                createLiteralSchemaArrayType(typeClass, arrayQName, schemaElement, newArrayQName, dims);
                arrayQName = newArrayQName;
            }
        }
        return arrayQName;
    }

    /**
     * Plain type array mapping for type dimensions (multidim mapping).
     */
    private void createLiteralSchemaArrayType(Class typeClass, QName typeName, Element schemaElem, QName newTypeName, int dimensions) {
        String xsdPrefix = getNamespacePrefix(schemaElem, "http://www.w3.org/2001/XMLSchema");

        Element complexType = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexType");
        complexType.setAttribute("name", newTypeName.getLocalPart());
        schemaElem.appendChild(complexType);

        // The annotation holds the JVM name of the array class with the given dimensions, built
        // from dimensions-1 brackets plus the one-dimensional array name; int with two dimensions
        // gives [[I.
        if (javaMappingExtension) {
            StringBuffer annotatedType = new StringBuffer();
            for (int i = 1; i < dimensions; i++) annotatedType.append('[');
            annotatedType.append(Array.newInstance(typeClass, 0).getClass().getName());
            Element annotation = document.createElementNS("http://www.w3.org/2001/XMLSchema", xsdPrefix+"annotation");
            createJavaTypeAppInfo(schemaElem, annotation, xsdPrefix, annotatedType.toString());
            complexType.appendChild(annotation);
        }

        Element sequence = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"sequence");
        complexType.appendChild(sequence);

        Element element = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"element");
        // The item element is optional and repeatable and is named after the item type's local
        // name, so ArrayOfstring holds string elements.
        element.setAttribute("minOccurs", "0");
        element.setAttribute("maxOccurs", "unbounded");
        element.setAttribute("name", typeName.getLocalPart());
        if (soapEncoding != SOAP_USE_LITERAL ||
            !"http://www.w3.org/2001/XMLSchema".equals(typeName.getNamespaceURI()) ||
            !"anyType".equals(typeName.getLocalPart())) {
            String prefix = getNamespacePrefix(schemaElem, typeName.getNamespaceURI());
            element.setAttribute("type", prefix+typeName.getLocalPart());
        }
        // gets element with nillable attribute
        if(dimensions > 1 || typeClass == null || !typeClass.isPrimitive())
            element.setAttribute("nillable", "true");
        sequence.appendChild(element);

        debugging("newType: '"+complexType.toString()+"' name='"+complexType.getAttribute("name")+"'");
    }

    /**
     * Creates array type for given type and type dimensions (multidim encoded array mapping).
     */
    private QName createEncodedJavaTypeMultiArray(QName typeQName, ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        // One encoded type covers all dimensions; its name is the tokenizer's array prefix plus
        // the component's local name.
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) return typeQName;
        Class typeClass = classTypeTokenizer.getTypeClass();
        Element schemaElement = getSchemaElement(typeClass);
        if (schemaSet != null) schemaSet.add(schemaElement);
        int arrayDimensionsCount = classTypeTokenizer.getArrayDimensionsCount();
        String arrayOfPrefix = classTypeTokenizer.getArrayOfPrefix();

        // Create multi-dimensional type
        String arrayTNS = getSchemaNamespace(schemaElement);
        QName arrayQName = new QName(arrayTNS, arrayOfPrefix+typeQName.getLocalPart());
        if (definedTypes.contains(arrayQName))
            return arrayQName;

        definedTypes.add(arrayQName);
        debugging("    Creating multi-array type: '"+typeQName+"'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        // The WSDL and SOAP encoding prefixes are declared on the schema when first needed; the
        // restriction base always uses the SOAP 1.1 encoding namespace here.
        String wsdlPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/wsdl/");
        String soapEncPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/soap/encoding/");

        Element newType = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexType");
        newType.setAttribute("name", arrayQName.getLocalPart());

        schemaElement.appendChild(newType);
        Element newTypeCC = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexContent");
        newType.appendChild(newTypeCC);
        Element newTypeRE = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"restriction");
        newTypeRE.setAttribute("base", soapEncPrefix+"Array");
        newTypeCC.appendChild(newTypeRE);

        Element newTypeSQ = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"sequence");
        newTypeRE.appendChild(newTypeSQ);
        String prefix = getNamespacePrefix(schemaElement, typeQName.getNamespaceURI());
        Element elEl = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"element");
        elEl.setAttribute("name", "item");
        elEl.setAttribute("type", prefix+typeQName.getLocalPart());
        // gets element with nillable attribute
        if(typeClass == null || !typeClass.isPrimitive())
            elEl.setAttribute("nillable", "true");
        elEl.setAttribute("minOccurs", "0");
        elEl.setAttribute("maxOccurs", "unbounded");
        newTypeSQ.appendChild(elEl);

        Element attrEl = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"attribute");
        attrEl.setAttribute("ref", soapEncPrefix+"arrayType");
        // The arrayType value lists one comma per extra dimension, so a three-dimensional array of
        // xsd:int becomes xsd:int[,,] with the schema's own prefix.
        StringBuffer arrayType = new StringBuffer();
        arrayType.append(prefix+typeQName.getLocalPart()+"[");
        for (int dimIndex = 0; dimIndex < arrayDimensionsCount-1; dimIndex++)
            arrayType.append(",");
        arrayType.append("]");
        // arrayType attribute in the WSDL namespace
        attrEl.setAttributeNS("http://schemas.xmlsoap.org/wsdl/", wsdlPrefix+"arrayType", arrayType.toString());
        newTypeRE.appendChild(attrEl);
        debugging("    newType: '"+newType.toString()+"' name='"+newType.getAttribute("name")+"'");

        return arrayQName;
    }

    /**
     * Creates array type with dimension array 1 suffix.
     */
    private QName createEncodedJavaTypeSingleArray(QName typeQName, ClassTypeTokenizer classTypeTokenizer, Set schemaSet) {
        // Nested encoded arrays get one soapenc:Array type per dimension, built by the recursive
        // helper below starting at dimension 1.
        if (classTypeTokenizer.getArrayDimensionsCount() <= 0) return typeQName;
        Class typeClass = classTypeTokenizer.getTypeClass();
        Element schemaElement = getSchemaElement(typeClass);
        String arrayTNS = getSchemaNamespace(schemaElement);
        if (schemaSet != null) schemaSet.add(schemaElement);
        return createEncodedJavaTypeSingleArray1(typeQName, typeClass, schemaElement, arrayTNS,
                                                  1, classTypeTokenizer.getArrayDimensionsCount());
    }

    /**
     * Creates array suffix type with dimension array 1 suffix.
     */
    private QName createEncodedJavaTypeSingleArray1(QName typeQName, Class typeClass, Element schemaElement, String arrayTNS,
                                                   int dimension, int arrayDimension) {
        // Each level is named ArrayOf plus the previous level's name; an existing level is not
        // rebuilt, but recursion still continues to the requested depth.
        QName arrayQName = new QName(arrayTNS, "ArrayOf"+typeQName.getLocalPart());
        if (definedTypes.contains(arrayQName)) {
            if (dimension < arrayDimension)
                return createEncodedJavaTypeSingleArray1
                        (arrayQName, null, schemaElement, arrayTNS, dimension+1, arrayDimension);
            else
                return arrayQName;
        }
        definedTypes.add(arrayQName);
        debugging("    Creating single-array type: '"+typeQName+"'");

        String xsdPrefix = getNamespacePrefix(schemaElement, "http://www.w3.org/2001/XMLSchema");
        String wsdlPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/wsdl/");
        String soapEncPrefix = getNamespacePrefix(schemaElement, "http://schemas.xmlsoap.org/soap/encoding/");

        Element newType = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexType");
        newType.setAttribute("name", arrayQName.getLocalPart());

        schemaElement.appendChild(newType);
        Element newTypeCC = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"complexContent");
        newType.appendChild(newTypeCC);
        Element newTypeRE = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"restriction");
        newTypeRE.setAttribute("base", soapEncPrefix+"Array");
        newTypeCC.appendChild(newTypeRE);

        Element newTypeSQ = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"sequence");
        newTypeRE.appendChild(newTypeSQ);
        String prefix = getNamespacePrefix(schemaElement, typeQName.getNamespaceURI());
        Element elEl = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"element");
        elEl.setAttribute("name", "item");
        elEl.setAttribute("type", prefix+typeQName.getLocalPart());
        // gets element with nillable attribute
        if(typeClass == null || !typeClass.isPrimitive())
            elEl.setAttribute("nillable", "true");
        elEl.setAttribute("minOccurs", "0");
        elEl.setAttribute("maxOccurs", "unbounded");
        newTypeSQ.appendChild(elEl);

        Element attrEl = document.createElementNS
                ("http://www.w3.org/2001/XMLSchema", xsdPrefix+"attribute");
        attrEl.setAttribute("ref", soapEncPrefix+"arrayType");
        // arrayType attribute in the WSDL namespace
        attrEl.setAttributeNS("http://schemas.xmlsoap.org/wsdl/",
                wsdlPrefix+"arrayType", prefix+typeQName.getLocalPart()+"[]");
        newTypeRE.appendChild(attrEl);
        debugging("    newType: '"+newType.toString()+"' name='"+newType.getAttribute("name")+"'");
        // Recursion stops once dimension reaches arrayDimension; with two dimensions, calls for 1
        // and 2 create ArrayOfX and ArrayOfArrayOfX, and the second name is returned.
        if (dimension < arrayDimension)
            return createEncodedJavaTypeSingleArray1
                    (arrayQName, null, schemaElement, arrayTNS, dimension+1, arrayDimension);
        return arrayQName;
    }

    private final void debugging(String message) {
        if (verbose > 0) {
            // Messages at least verbose characters long are cut to that length plus "...": with
            // the default 142, a 150-character message prints its first 142 characters and the
            // ellipsis.
            if (message.length() >= verbose)
                message = message.substring(0, verbose)+"...";
            System.err.println(message);
        }
    }

}
