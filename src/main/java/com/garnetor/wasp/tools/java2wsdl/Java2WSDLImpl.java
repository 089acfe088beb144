/*
 * Builds WSDL definitions from Java classes by reflection and can write them to files. Each class
 * is filed under a Definition keyed by its target namespace, so all classes that map to one
 * namespace share a definition. Into that definition go a portType, an optional SOAP 1.1 or 1.2
 * binding, messages for each eligible public method, and an optional service and port.
 * generateDefinitions runs the steps in a fixed order: initCompiler resets per-run state and
 * parses the mapping schemas, processClass runs for each class, then generateExtraTypes, then
 * updateDefinitions adds schemas and imports. The process* helpers take no arguments and work on
 * per-class and per-method fields that processClass sets before each call.
 */
package com.garnetor.wasp.tools.java2wsdl;

import com.garnetor.debug.Category;
import com.garnetor.util.Base64;
import com.garnetor.util.ClassInfo;
import com.garnetor.util.ElementHelper;
import com.garnetor.util.SignatureHelper;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.tools.common.DDTypeMappingContext;
import com.garnetor.wasp.tools.common.util.ClassHelper;
import com.garnetor.wasp.tools.common.util.MethodInfo;
import com.garnetor.wasp.tools.common.util.MethodUtil;
import com.garnetor.wasp.tools.common.util.UtilFactory;
import com.garnetor.wsdl.extensions.java.JavaOperation;
import com.garnetor.wsdl.extensions.mime.MIMEContent;
import com.garnetor.wsdl.extensions.mime.MIMEMultipartRelated;
import com.garnetor.wsdl.extensions.mime.MIMEPart;
import com.garnetor.wsdl.extensions.soap.SOAPAddress;
import com.garnetor.wsdl.extensions.soap.SOAPBinding;
import com.garnetor.wsdl.extensions.soap.SOAPBody;
import com.garnetor.wsdl.extensions.soap.SOAPFault;
import com.garnetor.wsdl.extensions.soap.SOAPOperation;
import com.garnetor.wsdl.extensions.soap12.SOAP12Address;
import com.garnetor.wsdl.extensions.soap12.SOAP12Binding;
import com.garnetor.wsdl.extensions.soap12.SOAP12Body;
import com.garnetor.wsdl.extensions.soap12.SOAP12Fault;
import com.garnetor.wsdl.extensions.soap12.SOAP12Operation;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Fault;
import javax.wsdl.Import;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.OperationType;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.Types;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;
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
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.common.Java2TypeConfig;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.garnetor.wasp.tools.java2schema.Java2SchemaFactory;
import org.garnetor.wasp.tools.java2wsdl.Java2WSDL;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One instance holds both the configuration set through its accessors and the working state of the
 * current run, so a single generation must not overlap with another on the same object.
 */
public class Java2WSDLImpl implements Java2WSDL {
    /**
     * Used only to report a failure to build the class loader in setClasspath.
     */
    private static final Category log = Category.getCategory("com.garnetor.wasp.tools.java2wsdl.Java2WSDLImpl");

    /**
     * Service name used by processService when serviceMapping has no entry for the class or the
     * entry has no name.
     */
    private static final String DEFAULT_NAME = "JavaService";
    /**
     * Port address used by processService when no mapped endpoint exists and runtime mode is off.
     */
    private static final String DEFAULT_URI = "urn:unknown-location-uri";
    /**
     * Class name that getTargetNamespace maps to the fixed namespace below; in reuse-types mode
     * the definition created for this name holds every generated schema.
     */
    private static final String SCHEMATYPES_CLASS = "com.ixretia.types.SchemaTypes";
    /**
     * Target namespace of the shared-types definition; updateDefinitions uses it to recognise that
     * definition, and writeDefinitions uses it to pick the file name.
     */
    public static final String SCHEMATYPES_TARGETNAMESPACE = "http://ixretia.com/wsdl/SchemaTypes/";
    /**
     * File name used when writing the shared-types definition, and the location every other
     * definition's import points to in reuse-types mode.
     */
    private static final String SCHEMATYPES_LOCATION_URI = "Definition_com_ixretia_types_SchemaTypes.wsdl";
    
    /**
     * Static collaborators are created once in the static initializer below and shared by all
     * instances; a failure there makes class initialization fail.
     */
    private static DocumentBuilderFactory documentBuilderFactory;
    private static WSDLFactory wsdlFactory;
    private static Java2SchemaFactory java2SchemaFactory;
    private static SerializationRepository serializationRepository;
    private static PackageRepositoryImpl packageRepositoryImpl;
    private static SchemaFactory schemaFactory;
    
    /**
     * Defaults merged from every "java2Type" configuration entry; they become unmodifiable, and
     * each instance starts from its own mutable copy.
     */
    private static Set excludedClassesDefault;
    private static Set includedClassesDefault;
    private static Set excludedMethodsDefault;
    private static Set includedMethodsDefault;

    static {
        // initialize document builder factory
        try {
            // Namespace awareness lets the schema and WSDL files parsed by documentBuilder keep
            // element namespaces, which the targetNamespace lookups and WSDLUtil.readWSDL work
            // with.
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
        }
        catch (Exception e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder", e);
        }

    	try {
    		// A named factory implementation is requested; if it cannot be created, the
    		// WSDLException is rethrown wrapped and class initialization fails.
    		wsdlFactory = WSDLFactory.newInstance("com.garnetor.wsdl.factory.WSDLFactoryImpl");
        }
        catch(WSDLException wsdlE) {
            throw new RuntimeWrappedException("Cannot instantiate WSDLFactory: ", wsdlE);
        }

    	// The remaining collaborators are looked up from Context, some by interface name and some
    	// by class.
    	java2SchemaFactory = (Java2SchemaFactory)Context.getInstance("org.garnetor.wasp.tools.java2schema.Java2SchemaFactory");
        serializationRepository = (SerializationRepository) Context.getInstance(SerializationRepository.class);

        // Supplies the default serialization ID that each constructor call copies.
        packageRepositoryImpl = (PackageRepositoryImpl)Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
        schemaFactory = (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");
         
        // basic default settings
        excludedClassesDefault = UtilFactory.getSet();
        includedClassesDefault = UtilFactory.getSet();
        excludedMethodsDefault = UtilFactory.getSet();
        includedMethodsDefault = UtilFactory.getSet();
        
        // general J2W settings
        Configurator configurator = (Configurator)Context.getInstance(Configurator.class);
        // Lists from all configuration entries are unioned, so one entry's excluded class adds to
        // another's; a missing (null) list adds nothing.
        Configurable[] entries = configurator.getTopEntries("java2Type");
        
        // Each entry is narrowed to Java2TypeConfig before its four lists are read.
        for (int i = 0; i < entries.length; i++) {
            Java2TypeConfig j2tCfg = (Java2TypeConfig)entries[i].narrow(Java2TypeConfig.class);
            String[] list = j2tCfg.getExcludedClasses();
            
            if (list != null) {
                for (int j = 0; j < list.length; j++) 
                    excludedClassesDefault.add(list[j]);
            }

            list = j2tCfg.getIncludedClasses();

            if (list != null) {
                for (int j = 0; j < list.length; j++)
                    includedClassesDefault.add(list[j]);
            }

            list = j2tCfg.getExcludedMethods();

            if (list != null) {
                for (int j = 0; j < list.length; j++)
                    excludedMethodsDefault.add(list[j]);
            }

            list = j2tCfg.getIncludedMethods();

            if (list != null) {
                for (int j = 0; j < list.length; j++)
                    includedMethodsDefault.add(list[j]);
            }
        }
        
        // Wrapping prevents code from changing the defaults through these fields; instances copy
        // them in the constructor instead.
        excludedClassesDefault = Collections.unmodifiableSet(excludedClassesDefault);
        includedClassesDefault = Collections.unmodifiableSet(includedClassesDefault);
        excludedMethodsDefault = Collections.unmodifiableSet(excludedMethodsDefault);
        includedMethodsDefault = Collections.unmodifiableSet(includedMethodsDefault);
    }

    /* wsdl/xml manipulation members */
    private DocumentBuilder documentBuilder;
    /**
     * Serializes each Definition in writeDefinitions.
     */
    private WSDLWriter wsdlWriter;
    /**
     * Package-to-namespace map; getTargetNamespace stores a computed default for each package it
     * sees, so after a run it holds every package processed.
     */
    private Map packageNamespaceMapping;        // mapping from package names to namespaces
    /**
     * Target-namespace-to-file-name map read by writeDefinitions; namespaces with no entry get a
     * name built from their packages.
     */
    private Map namespaceFileNameMapping;            // mapping from namespace to filenames
    /**
     * Class-name-to-Java2WSDL.ServiceDefinition map read by processService.
     */
    private Map serviceMapping;                 // service mapping
    /**
     * Method signatures handed to each MethodInfo, which decides from them which parameters travel
     * as attachments.
     */
    private Set multipartMethods;               // multipart methods
    /**
     * Entries must match methodCompleteName, i.e. class name + "." + method name + signature, to
     * make an operation one-way.
     */
    private Set oneWayMethods;                  // one-way methods
    /**
     * When true, MethodInfo is told that attachments may flow in both directions; see
     * setAttachmentsMappingMode.
     */
    private boolean inOutAttachments;           // In/Out attachments mode
    /**
     * Target namespace to Namespace2Definition; it is replaced in initCompiler, so each
     * generateDefinitions call starts with no definitions.
     */
    private Map namespaceDefinitionMap;         // map for namespace to wsdl definition
    
    /* Java2WSDL settings */
    private CompilerIO compilerIO;                      // internal CompilerIO
    /**
     * SOAP_USE_LITERAL or SOAP_USE_ENCODED; it chooses element versus type parts and the use
     * attribute in bindings.
     */
    private int soapEncoding;                            // type of soap encoding
    /**
     * BINDING_STYLE_DOCUMENT or BINDING_STYLE_RPC; it affects the SOAP style, the soapAction and
     * the body namespace.
     */
    private int bindingStyle;                             // binding style
    private boolean multidimArrays;             // multidimensional arrays mode
    /**
     * Encoding-style URIs put on encoded SOAP bodies and faults; initCompiler rebuilds it for the
     * chosen protocol.
     */
    private List soapEncodingsList;             // list containing URI of SOAP encoding 
    /**
     * PROTOCOL_SOAP11 selects the SOAP 1.1 extension classes; any other value selects the SOAP 1.2
     * ones.
     */
    private int protocol;                                 // protocol
    /**
     * Recorded by setClasspath, which also builds classLoader from it.
     */
    private String classpath;                            // classpath
    /**
     * Used only for source introspection in processClass.
     */
    private ClassLoader classLoader;            // classloader
    /**
     * Set by setRuntimeMode and never cleared by the code shown.
     */
    private boolean runtimeMode;                // WASP runtime mode
    /**
     * In runtime mode this value is both the target namespace of every class and the port address.
     */
    private String runtimeEndpointURI;             // Endpoint URI used in a WASP runtime mode
    private boolean enableStructures;           // Enable mapping between interfaces and structures
    private boolean introspectSources;          // Should introspect sources ?
    /**
     * MODE_TO_PORTTYPE skips bindings; any mode other than MODE_TO_SERVICE also skips the service.
     */
    private int processingMode;                           // generation mode (definition with service, binding only, portType only)
    /**
     * When true, one Java2Schema generator is shared and all schemas are placed in the
     * shared-types definition, which the other definitions import.
     */
    private boolean reuseTypes;                 // all types are generated into one shared definition
    /**
     * Shared generator for reuse-types mode; it is created lazily by getDefinition and cleared in
     * initCompiler.
     */
    private Java2Schema reuseJava2Schema;       // Java 2 Schema generator for global type generation
    /**
     * When non-null, initCompiler builds a DDTypeMappingContext from it instead of asking the
     * serialization repository.
     */
    private  Processing processing;                   // DD Processing
    
    /* global Java2Schema settings */
    private Set excludedClasses;
    /**
     * Classes named here win over any class or package exclusion in testClassInclusion.
     */
    private Set includedClasses;
    /**
     * Holds full method signatures and package patterns ending in ".*".
     */
    private Set excludedMethods; 
    private Set includedMethods;
    /**
     * Chooses the type mapping context, the schema namespace locations and each generator's
     * serialization setting.
     */
    private String serializationID;         // serialization id
    /**
     * Non-null only for encoded use; initCompiler sets it from the protocol.
     */
    private String encodingURI;                 // serialization encoding URI
    /**
     * Built fresh in initCompiler; MethodInfo and processBindingOutput consult it for attachment
     * MIME types.
     */
    private TypeMappingContext typeMappingContext;
    /**
     * Schema or WSDL files that end up as wsdl:import entries in every definition.
     */
    private Set referencedSchemas;
    /**
     * Schema or WSDL files whose schema elements are copied into the types of definitions.
     */
    private Set insertedSchemas;
    /**
     * Collects the referenced and inserted schemas so the type mapping context can resolve types
     * they define.
     */
    private SchemaParser schemaParser;
    /**
     * Extra Class objects mapped after all classes are processed, even when no method uses them.
     */
    private Set extraTypes;
    private boolean javaMappingExtension;                 // generate java mapping extensions
    /**
     * Zero turns debug output off; a positive value both enables it and caps each message's length
     * in debugging().
     */
    private int verbose; // verbose output
    /**
     * Passed to ClassHelper.getSuperClass and to every generator; the map is shared by reference,
     * not copied.
     */
    private Map inheritanceMapping;             // inheritance mapping
    private boolean sortingFields;              // Should sort fields ?

    /* Java 2 Schema internal settings */
    private Class clazz;                        // current class
    /**
     * Superclass whose method rules are also checked for overriding methods.
     */
    private Class superClass;                   // super class of current class
    /**
     * Null when source introspection is off; otherwise passed to MethodInfo.
     */
    private ClassInfo classInfo;                // source code info for current class
    /**
     * Public methods of the class, inherited ones included, as returned by Class.getMethods.
     */
    private Method[] methods;                   // methods of current class implementation
    /**
     * Answers whether a method name is overloaded in the current class.
     */
    private MethodUtil methodUtil;              // method util for current class implementation
    
    /* processed definition */
    private String flatClassName;               // flat class name
    /**
     * Name#signature keys of operations already emitted for the current class; processClass resets
     * it for each class.
     */
    private Set definedSignatures;              // signatures of defined methods
    
    /* method */
    private Method method;                      // method of current class
    /**
     * Modifiers of the current method, checked for public and non-static.
     */
    private int modifiers;                        // modifiers for method
    /**
     * Full name used for inclusion tests and one-way lookup, e.g. "com.x.A.foo" followed by the
     * signature string.
     */
    private String methodCompleteName;          // full method name
    private String methodSignature;             // signature
    private MethodInfo methodInfo;              // methodinfo for methods
    private boolean oneway;                     // one-way flag
    private boolean overloading;                // overloading info
    /**
     * Number that tells overloaded variants apart in message, input, output and fault names.
     */
    private int methodID;                         // method identifier: different for overloaded methods
    /**
     * Set per method before the binding operation is built; it is read in processBindingOperation.
     */
    private String soapAction;                   // SOAP action param
    
    /* new definitions */
    private Definition definition;              // definition
    /**
     * Generator of the definition the current class belongs to; in reuse-types mode it is the
     * shared one.
     */
    private Java2Schema java2Schema;            // schema generator of the current definition
    
    /* new portType */
    private PortType portType;                  // newly crated port type
    
    /* new operation */
    private Operation operation;                // newly created operation
    
    /* new binding */
    private Binding binding;                    // newly created binding
    /**
     * Current binding operation that processBindingInput, processBindingOutput and
     * processBindingFault fill in.
     */
    private BindingOperation bindingOperation;  // newly crated binding operation
    /**
     * One body object per method, placed in both the binding input and the binding output.
     */
    private SOAPBody soapBody;                  // newly crated soap body
    
    /**
     * Each instance gets its own DocumentBuilder and WSDLWriter; the defaults below stay in effect
     * until the setters change them.
     */
    public Java2WSDLImpl() {
        // make DocumentBuilder
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder: ", e);
        }

        // make WSDLWriter
        wsdlWriter = wsdlFactory.newWSDLWriter();


        // initialize maps & sets        
        packageNamespaceMapping = UtilFactory.getMap();
        namespaceFileNameMapping = UtilFactory.getMap();
        serviceMapping = UtilFactory.getMap();
        multipartMethods = UtilFactory.getSet();
        oneWayMethods = UtilFactory.getSet();
        // Attachments default to being allowed in both directions.
        inOutAttachments = true; // default true

        // Replaced again at the start of each run by initCompiler.
        namespaceDefinitionMap = UtilFactory.getMap();
        compilerIO = null;

        // Defaults are document/literal over SOAP 1.1 with structures enabled, sources
        // introspected and a service generated.
        soapEncoding = SOAP_USE_LITERAL;
        bindingStyle = BINDING_STYLE_DOCUMENT;
        multidimArrays = true;
        soapEncodingsList = UtilFactory.getList(); 
        // Matches the SOAP 1.1 default; initCompiler rebuilds the list before use anyway.
        soapEncodingsList.add("http://schemas.xmlsoap.org/soap/encoding/");
        protocol = PROTOCOL_SOAP11;
        classpath = null;
        // The loader of this class is used until setClasspath builds a URL class loader over it.
        classLoader = getClass().getClassLoader();
        runtimeMode = false;
        runtimeEndpointURI = null;
        enableStructures = true;
        introspectSources = true;
        processingMode = MODE_TO_SERVICE;
        reuseTypes = false;
        reuseJava2Schema = null;
        processing = null;

        // Per-instance mutable copies, so callers can add to the sets returned by the getters
        // without touching the shared defaults.
        excludedClasses = UtilFactory.getSet(excludedClassesDefault);
        includedClasses = UtilFactory.getSet(includedClassesDefault);
        excludedMethods = UtilFactory.getSet(excludedMethodsDefault);
        includedMethods = UtilFactory.getSet(includedMethodsDefault);

        // Read before createSchemaParser below, which needs it for the namespace location map.
        serializationID = packageRepositoryImpl.getDefaultSerializationID();
        encodingURI = null;
        typeMappingContext = null;

        referencedSchemas = UtilFactory.getSet();
        insertedSchemas = UtilFactory.getSet();
        // Built here with encodingURI still null; initCompiler builds a new one once the encoding
        // for the run is known.
        schemaParser = createSchemaParser();
        // Debug output starts off.
        verbose = 0;
        extraTypes = null;
        // Java mapping extensions are on by default; runtime mode turns them off.
        javaMappingExtension = true;
        inheritanceMapping = UtilFactory.getMap();
        sortingFields = true;
    }

    /**
     * Convenience form that wraps the single class in an array.
     */
    public void  process(Class clazz) {
        process(new Class[] {clazz});
    }

    /**
     * Needs a CompilerIO from setCompilerIO, because writeDefinitions asks it for one writer per
     * file.
     */
    public void  process(Class[] classes) {
        Definition[] definitions = generateDefinitions(classes);
        writeDefinitions(definitions);
    }

    /**
     * Convenience form that wraps the single class in an array.
     */
    public Definition[] generateDefinitions(Class clazz) {
        return generateDefinitions(new Class[]{clazz});
    }

    /**
     * The order is required: initCompiler must run first to reset state and build the type mapping
     * context; extra types come after the classes because generateExtraTypes does nothing while no
     * definitions exist; updateDefinitions runs last so the types sections hold every generated
     * schema.
     */
    public Definition[] generateDefinitions(Class[] classes) {
        debugging("(X) Generating definitions: runtimeMode="+runtimeMode+", reuseTypes="+reuseTypes);
        
        // Also discards the definitions of any earlier call; packageNamespaceMapping is not reset
        // and keeps its entries.
        initCompiler();

        // generate Definition
        for (int i = 0; i < classes.length; i++)
            processClass(classes[i]);

        // before updating definitions generate extra types
        generateExtraTypes();
        
        // update definition(s)
        Definition[] definitions = updateDefinitions();

        // The array is in the iteration order of namespaceDefinitionMap, not the order of the
        // input classes.
        return definitions;
    }
    
    public void setCompilerIO(CompilerIO compilerIO) {
        this.compilerIO = compilerIO;
    }

    public CompilerIO getCompilerIO() {
        return compilerIO;
    }

    /**
     * Derived from enableStructures, which setRuntimeMode sets to false.
     */
    public int getInterfaceMappingMode() {
        return enableStructures ? MODE_INTERFACE_TO_STRUCTURE : MODE_INTERFACE_TO_REMOTE_REF;
    }

    /**
     * Any value other than the two known modes throws and leaves the setting unchanged.
     */
    public void setInterfaceMappingMode(int mode) {
        if (mode == MODE_INTERFACE_TO_STRUCTURE) 
            enableStructures = true;
        else if (mode == MODE_INTERFACE_TO_REMOTE_REF) 
            enableStructures = false;
        else 
            throw new RuntimeException("Unsupported InterfaceMappingMode: " + mode);
    }
    
    /**
     * Derived from inOutAttachments.
     */
    public int getAttachmentsMappingMode() {
        return inOutAttachments ? MODE_ATTACHMENTS_AS_INOUT : MODE_ATTACHMENTS_AS_IN;
    }

    /**
     * Any value other than the two known modes throws and leaves the setting unchanged.
     */
    public void setAttachmentsMappingMode(int mode) {
        if (mode == MODE_ATTACHMENTS_AS_IN) 
            inOutAttachments = false;
        else if (mode == MODE_ATTACHMENTS_AS_INOUT) 
            inOutAttachments = true;
        else 
            throw new RuntimeException("Unsupported AttachmentsMappingMode: " + mode);
    }
    
    public Map getPackageMapping() {
        return packageNamespaceMapping;
    }

    /**
     * The map is kept by reference; getTargetNamespace adds default entries to it and every
     * generator receives it, so the caller's map changes during a run.
     */
    public void setPackageMapping(Map packageNSMapping) {
        this.packageNamespaceMapping = packageNSMapping;
    }  

    public Map getNamespaceMapping() {
        return namespaceFileNameMapping;
    }

    /**
     * Kept by reference; only read, by writeDefinitions.
     */
    public void setNamespaceMapping(Map nsFNMapping) {
        this.namespaceFileNameMapping = nsFNMapping;
    }

    public Map getServiceMapping() {
        return serviceMapping;
    }

    /**
     * processService skips the lookup when this is null or when runtime mode is on.
     */
    public void setServiceMapping(Map serviceMapping) {
        this.serviceMapping = serviceMapping;
    }

    /**
     * Not validated; processClass compares it with MODE_TO_PORTTYPE and MODE_TO_SERVICE.
     */
    public void setMode(int mode) {
    	this.processingMode = mode;
    }

    public int getMode() {
       return processingMode;
    }
    
    /**
     * Returns the live set; additions affect testClassInclusion and the generators created after
     * them.
     */
    public Set getExcludedClasses() {
        return excludedClasses;
    }

    public Set getIncludedClasses() {
         return includedClasses;
    }

    public Set getExcludedMethods() {
        return excludedMethods;
    }

    public Set getIncludedMethods() {
        return includedMethods;
    }


    /**
     * Both sets are copied, so later changes to the caller's sets have no effect; entries are
     * parsed at the next initCompiler.
     */
    public void setMappingSchemas(Set referencedSchemas, Set insertedSchemas) {
        this.referencedSchemas = UtilFactory.getSet(referencedSchemas);
        this.insertedSchemas = UtilFactory.getSet(insertedSchemas);
    }

    /**
     * Order of checks: an exact entry in includedClasses accepts, then an exact class name or
     * "<package>.*" in excludedClasses rejects, and otherwise the class is accepted. For example,
     * with excludedClasses {"com.a.*"} and includedClasses {"com.a.B"}, "com.a.B" is accepted and
     * "com.a.C" rejected.
     */
    public boolean testClassInclusion(String className) {
        // test package and class inclusions/exclusions
        if (includedClasses.contains(className))
            return true;

        // Only the exact string from ClassHelper.getPackage plus ".*" is looked up, so a pattern
        // for a parent package matches a subpackage only if that subpackage is listed too.
        String classPackage = ClassHelper.getPackage(className) + ".*";

        // Exclusion is checked only after the explicit inclusion test, so an included class is
        // never rejected here.
        if (excludedClasses.contains(className) || excludedClasses.contains(classPackage))
           return false;
          
        return true;
    }

    /**
     * Checks in order: an exact included signature accepts; an exact excluded signature rejects; a
     * "<package>.*" entry in excludedMethods rejects; otherwise the decision falls to
     * testClassInclusion on the declaring class name. Signatures have the methodCompleteName form
     * built in processClass.
     */
    public boolean testMethodInclusion(String methodSignature) {
        // test class and method inclusions/exclusions

        // test if signature for method is included
        if (includedMethods.contains(methodSignature))
	          return true;

    	// test if signature for method is excluded
        if (excludedMethods.contains(methodSignature))
              return false;

        // in case of excluded package the method must be excluded too
        String methodPackage = ClassHelper.getPackage(methodSignature) + ".*";

        // The package is taken from the method signature string by ClassHelper.getPackage, so a
        // package pattern in the method exclusions also rejects methods.
        if (excludedMethods.contains(methodPackage))
              return false;
        
        // test class level overridings
        return testClassInclusion(ClassHelper.getClassNameFromMethodSignature(methodSignature));
    }
    
    public Set getOneWayMethods() {
        return oneWayMethods;
    }
    
    /**
     * Kept by reference and read for each method in processClass.
     */
    public void setOneWayMethods(Set oneWayMethods) {
        this.oneWayMethods = oneWayMethods;
    }
    
    public Set getExtraTypes() {
        return extraTypes;
    }

    /**
     * Elements are cast to Class in generateExtraTypes, so every entry must be a Class object;
     * null or empty means no extra types.
     */
    public void setExtraTypes(Set extraTypes) {
        this.extraTypes = extraTypes;
    }
    
    /**
     * Takes effect at the next initCompiler and is passed to every generator created afterwards.
     */
    public void setDDProcessing(Processing processing) {
        this.processing = processing;
    }

    public Processing getDDProcessing() {
        return processing;
    }
    
    public boolean isJavaMappingExtension() {
        return javaMappingExtension;
    }

    /**
     * Read when generators are created and for each binding operation in processBindingOperation.
     */
    public void setJavaMappingExtension(boolean javaMappingExtension) {
        this.javaMappingExtension = javaMappingExtension;
    }
    
    /**
      *Sets the verbose output.
      *@param verbose - true for limited output, false for no output
      **/
    public void setVerbose(boolean verbose) {
        // true goes through setVerbose(0), which selects the fixed default message length; false
        // turns output off.
        if (verbose) 
            setVerbose(0);
        else
            this.verbose = 0;
    }

    /**
      *Sets the verbose output.
      *@param length - level of information: 0 - limited output, < 0 - no output,  n - full output + output string length
      **/
    public void setVerbose(int length) {
        // Negative disables output, zero selects the fixed default limit, and any positive value
        // becomes the message length limit itself.
        if (length < 0) this.verbose = 0;
        else if(length == 0) this.verbose = 0x8E;
        else this.verbose = length;
    }      
                
    public boolean isVerbose() {
        return verbose > 0;
    }

    /**
     * Sorting is on by default; runtime mode turns it off.
     */
    public boolean isSortingFields() {
       return sortingFields;
    }

    public void setSortingFields(boolean sortingFields) {
       this.sortingFields = sortingFields;
    }

	/** Get inheritance mapping table.
	 *
	 *@return inheritance mapping table 
	 */
	public Map getInheritanceMapping() {
		// Returns the live map that is also shared with the generators.
		return inheritanceMapping;
	}


	/** Sets inheritance mapping.
	 *@param inheritanceMapping - inheritance mapping to be used
	 */
	public void setInheritanceMapping(Map inheritanceMapping) {
		// Kept by reference; later generators and superclass lookups use the new map.
		this.inheritanceMapping = inheritanceMapping;
	}
    
	/** Gets classpath.
	 *
	 *@return classpath String
	 */
	public String getClasspath() {
		return classpath;
	}


	/** Sets the classpath. This classpath is used to construct a classloader
	 * used to load classes.
	 *
	 *@param classpath String object containing classpath to the source code
	 */
	public void setClasspath(String classpath) {
		// The classpath is recorded even when building the loader fails.
		this.classpath = classpath;

		try {
		    // The new loader has this class's loader as parent and reads the given classpath.
		    classLoader = UtilFactory.createURLClassLoader(getClass().getClassLoader(), classpath);
		} catch(MalformedURLException e) {
		    // On a malformed URL the error is logged and the previous classLoader stays in use;
		    // nothing is thrown.
		    log.error("An exception while creating ClassLoader: ", e);
		}
	}
    
    
	/** Gets multipart methods.
	 *
	 *@return Set containing methods with attachments 
	 */
	public Set getMultipartMethods() {
        return multipartMethods;
    }


	/** Sets multipart methods.
	 *
	 *@param methodSignatures - list which contains Strings with method's signature
	 */
	public void setMultipartMethods(Set methodSignatures) {
        // Kept by reference; each MethodInfo reads it.
        this.multipartMethods = methodSignatures;
    }
    
    /** Is reusing types mode set to true ?
     * 
     * @return reusing types mode 
     */
	public boolean isReusingTypes() {
        return reuseTypes;
    }


	/** Sets reusing types mode. If in this mode all types are defined in one favorite
     * namespace.
     *
     * @param reuseTypes - flag if reusing types shoul be done
     */
	public void setReusingTypes(boolean reuseTypes) {
        // Ignored in runtime mode; setRuntimeMode also clears the flag, so calling it after this
        // setter wins.
        if(runtimeMode) this.reuseTypes = false;
        else this.reuseTypes = reuseTypes;
    }    
    
    public boolean isRuntimeMode() {
         return runtimeMode;
    }

    /**
     * Switches into runtime mode with no way back in the code shown. Every class then shares one
     * target namespace, the endpoint URI, so they all land in one definition; portType and binding
     * are named by class UID, and the port address is the endpoint. It also turns off structure
     * mapping, type reuse, Java mapping extensions, source introspection and field sorting.
     */
    public void setRuntimeMode(String endpointURI) {
        this.runtimeMode = true;
        this.runtimeEndpointURI = endpointURI;
        this.enableStructures = false;
        this.reuseTypes = false;
        this.setJavaMappingExtension(false);
        this.setIntrospectingSources(false);
        this.setSortingFields(false);
    }    

    /** Gets SerializationID.
     * 
     * @return serialization id.
     */
    public String getSerializationID() {
        return serializationID;
    }

    /** Sets SerializationID.
     * 
     * @param serializationID - serialization id to be set
     */
    public void setSerializationID(String serializationID) {
        // Takes effect at the next initCompiler (schema parser and type mapping context) and for
        // generators created afterwards.
        this.serializationID = serializationID;
    }
    
    
    public boolean isIntrospectingSources() {
        return introspectSources;
    }
    
    public void setIntrospectingSources(boolean introspectSources) {
        this.introspectSources = introspectSources;
    }
    
    public int getBindingStyle() {
        return bindingStyle;
    }
    
    public void setBindingStyle(int bindingStyle) {
        // Read per class and per method while bindings, operations and bodies are built.
        this.bindingStyle = bindingStyle;
    }
    
    public int getSOAPEncoding() {
        return soapEncoding;
    }
    
    public void setSOAPEncoding(int soapEncoding) {
        // Also decides at the next initCompiler whether encodingURI is set.
        this.soapEncoding = soapEncoding;
    }
    
    public boolean isMultidimArrays() {
        return multidimArrays;
    }
    
    public void setMultidimArrays(boolean mMdimArrays) {
        // Passed to each generator when it is created.
        this.multidimArrays = mMdimArrays;
    }
    
    public int getProtocol() {
        return protocol;
    }
    
    public void setProtocol(int protocol) {
        // Decides both the SOAP extension classes used and the encoding URIs chosen in
        // initCompiler.
        this.protocol = protocol;
    }

    /* private methods --------------------------------------------------------- */


    private SchemaParser createSchemaParser() {
        // Assigns the field as well as returning it, so the caller's assignment and this one hold
        // the same parser.
        schemaParser = schemaFactory.newSchemaParser();
        // The namespace location map depends on serializationID and encodingURI, so the parser
        // must be rebuilt after either changes.
        schemaParser.setNamespaceLocationMap(serializationRepository.getNamespaceLocationMap(serializationID, encodingURI));
        return schemaParser;        	
    }
    
    private void setTypeMappingContextSchema() {
        try {
            // The schema collected by the parser is handed to the type mapping context; a
            // SchemaException is rethrown wrapped.
            if (schemaParser != null) typeMappingContext.setSchema(schemaParser.getSchema(), true);
        } catch (SchemaException e) {
            throw new RuntimeWrappedException("Exception occured while parsing schemas", e);
        }
    }
    
    /**
     * Tries each file first as an XML Schema and, only if that fails, as a WSDL whose types are
     * fed into the same parser; it throws only when both attempts fail, quoting both errors.
     */
    private void parseMappingSchema(String schemaFile) {
        Exception schemaException = null;
        Exception wsdlException    = null;

        // A path with no colon becomes a file URL, e.g. "types.xsd" turns into "file:types.xsd";
        // anything that already contains ':' is used unchanged.
        if (schemaFile.indexOf(':') < 0) schemaFile = "file:" + schemaFile;
        // XML Schema
        try {
            schemaParser.parse(new Endpoint(schemaFile));        
        } catch (Exception e) {
            schemaException = e;
        }
        // WSDL
        try {
            // Runs only after the schema attempt failed; WSDLUtil.readWSDL is given a null first
            // argument and the file URL.
            if (schemaException != null) XMLSchemaUtil.parseTypes(WSDLUtil.readWSDL((String)null, schemaFile), schemaParser);
        } catch (Exception e) {
            wsdlException = e;
        }
        // General error
        if (wsdlException != null && schemaException != null)
            throw new RuntimeException(
                "Referenced file is not XML Schema nor WSDL: \n" +
                "Exception (1) Parsing XML Schema: " + schemaException + "\n" +
                "Exception (2) Parsing WSDL: " + wsdlException
            );
    }
    
    /**
     * Resets all per-run state, prepares the schema parser with every referenced and inserted
     * schema, and builds the type mapping context that the method processing relies on.
     */
    private void initCompiler() {
        // Cleared and refilled each run so a protocol change between calls is reflected.
        soapEncodingsList.clear();
        
        if(protocol == PROTOCOL_SOAP11) {
            soapEncodingsList.add("http://schemas.xmlsoap.org/soap/encoding/");
        }
        else  {
            soapEncodingsList.add("http://www.w3.org/2002/06/soap-encoding");
        }

        // encodingURI is set only for encoded use; for literal it stays null, which reaches both
        // the parser's location map and the type mapping context.
        if(soapEncoding == SOAP_USE_ENCODED) {
            encodingURI = protocol == PROTOCOL_SOAP11 ? "http://schemas.xmlsoap.org/soap/encoding/" : "http://www.w3.org/2002/06/soap-encoding";
        }
        else {
            encodingURI = null;
        }
    
        // Fresh per-run containers; generators from a previous run are dropped together with their
        // definitions.
        namespaceDefinitionMap = UtilFactory.getMap();
        reuseJava2Schema = null;
        definedSignatures = UtilFactory.getSet();
                
        // Recreated after encodingURI is decided so the namespace location map matches this run.
        schemaParser = createSchemaParser();
                        
        try {
            Iterator schemaIterator;

            // parse referenced schemas
            schemaIterator = referencedSchemas.iterator();
            while(schemaIterator.hasNext()) parseMappingSchema((String)schemaIterator.next());

            // parse inserted schemas
            schemaIterator = insertedSchemas.iterator();
            while(schemaIterator.hasNext()) parseMappingSchema((String)schemaIterator.next());

            // Referenced and inserted schemas are all parsed into one parser first and resolved
            // once at the end, so types may refer across files.
            schemaParser.resolve();
        } catch (Exception e) {
            // Any failure while parsing or resolving stops the run wrapped in a
            // RuntimeWrappedException.
            throw new RuntimeWrappedException("Exception occured while parsing schemas", e);
        }

        if (processing != null) {
           // The deployment-descriptor processing takes priority over the repository when it has
           // been set.
           typeMappingContext = new DDTypeMappingContext(processing, null, encodingURI);
        }
        else {
           typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI, "java");
        }
        // Must follow context creation, because the parsed schema is set on the new context.
        setTypeMappingContextSchema();
    }

    /**
     * An explicit inclusion of the subclass method wins; otherwise the overridden method's
     * signature goes through the full method and class rules, so excluding a superclass or its
     * method also drops the override.
     */
    private boolean testSuperMethodInclusion(String methodSignature, String superSignature) {
        if (includedMethods != null && includedMethods.contains(methodSignature))
            return true;
        
        return testMethodInclusion(superSignature);
    }

    /**
     * Each generator receives the current settings. The class sets are copied in with addAll, so
     * later changes to this object's sets do not reach existing generators, while the package and
     * inheritance maps are shared by reference.
     */
    private Java2Schema createJava2Schema() {
    	Java2Schema java2Schema = java2SchemaFactory.newJava2Schema();
        java2Schema.setSortingFields(sortingFields);
		if (enableStructures) 
            java2Schema.setInterfaceMappingMode(MODE_INTERFACE_TO_STRUCTURE);
        else 
            java2Schema.setInterfaceMappingMode(MODE_INTERFACE_TO_REMOTE_REF);
        java2Schema.setInheritanceMapping(inheritanceMapping);
        java2Schema.setJavaMappingExtension(javaMappingExtension);

        java2Schema.setPackageMapping(packageNamespaceMapping);

        java2Schema.getExcludedClasses().addAll(excludedClasses);
        java2Schema.getIncludedClasses().addAll(includedClasses);
        
        java2Schema.setSOAPEncoding(soapEncoding);
        java2Schema.setProtocol(protocol);
        java2Schema.setMultidimArrays(multidimArrays);
        java2Schema.setMappingSchemas(referencedSchemas, insertedSchemas);
        java2Schema.setDDProcessing(processing);
        
        //serialization repository used in TypeMappingContext should be set in Java2Schema
        java2Schema.setSerializationID(getSerializationID());
        // Verbose level is forwarded only when output is enabled.
        if (verbose > 0) java2Schema.setVerbose(verbose);
        return java2Schema;
    }

    /**
     * Runtime mode returns the endpoint URI for every class; the shared-types class name returns
     * the fixed namespace; otherwise the package mapping is used, and a computed default is stored
     * on first use so later lookups and writeDefinitions see it.
     */
    private String getTargetNamespace(String className) {
        if(runtimeMode) return runtimeEndpointURI;
        else if(SCHEMATYPES_CLASS.equals(className))  return SCHEMATYPES_TARGETNAMESPACE;
        else {
            String pkg = ClassHelper.getPackage(className);
            String namespace = (String) packageNamespaceMapping.get(pkg);
            if (namespace == null) {
                namespace = ClassHelper.getDefaultTargetNamespace(pkg);
                packageNamespaceMapping.put(pkg, namespace);
            }
            return namespace;
        }    
    }
    
    private Namespace2Definition getDefinition(Class typeClass) {
        return getDefinition(typeClass.getName());
    }

    /**
     * Returns the definition for the class's target namespace and creates it on first use; later
     * classes with the same namespace reuse it, so the definition's QName keeps the name of the
     * first class.
     */
    private Namespace2Definition getDefinition(String className) {

        String tns = getTargetNamespace(className);
        
        Namespace2Definition ns2def = (Namespace2Definition) namespaceDefinitionMap.get(tns);
        
        if (ns2def == null) {

            debugging("(X) Creating new Definition file for class '" + className + "'");
            
            ns2def = new Namespace2Definition();
            
            ns2def.definition = wsdlFactory.newDefinition();
            ns2def.definition.setTargetNamespace(tns);
            ns2def.definition.setQName(new QName(tns, className));
            ns2def.definition.setDocumentBaseURI("memory://ixretia.com");
            
            // In reuse-types mode all definitions share one generator, so the schemas of every
            // namespace gather in a single place.
            if(reuseTypes) {
                // only one java2Schema generator
                if(reuseJava2Schema == null) reuseJava2Schema = createJava2Schema();
                ns2def.java2Schema = reuseJava2Schema;
            }
            else {
                // every definition has own java2Schema generator
                ns2def.java2Schema = createJava2Schema();
            }
            
            // Registered under the namespace so later classes and updateDefinitions find it.
            namespaceDefinitionMap.put(tns, ns2def);
        }
        
        return ns2def;
    }
    
    /**
     * File names come from namespaceFileNameMapping, or a fixed name for the shared-types
     * namespace, or are built from the packages mapped to the namespace; every failure, including
     * a null compilerIO, is rethrown wrapped.
     */
    private void writeDefinitions(Definition[] definitions) {
        try {
            for(int j = 0; j < definitions.length; j++) {
                String fileName = (String) namespaceFileNameMapping.get(definitions[j].getTargetNamespace());

                if(SCHEMATYPES_TARGETNAMESPACE.equals(definitions[j].getTargetNamespace())) 
                    fileName = SCHEMATYPES_LOCATION_URI;

                // Example: a namespace mapped from packages "com.a" and "com.b" gives
                // "Definitions_com_a_com_b.wsdl"; empty package names add nothing, so a namespace
                // used only by the default package gives "Definitions.wsdl".
                if (fileName == null) {
                    StringBuffer buf = new StringBuffer("Definitions");
                    List pckgList = ClassHelper.getPackagesForTargetNamespaceURI(packageNamespaceMapping, definitions[j].getTargetNamespace());
                    Iterator pckgIter = pckgList.iterator();
                    while(pckgIter.hasNext()) {
                        String pckgName = (String)pckgIter.next();
                        if(pckgName.length() > 0) {
                            buf.append("_");
                            buf.append(pckgName.replace('.', '_'));
                        }   
                    }
                    buf.append(".wsdl");
                    fileName = buf.toString();
                }
                debugging("(X) Creating WSDL file: '" + fileName + "'");
                Writer writer = compilerIO.getWriter(fileName);
                // The writer is closed even when writing fails; the exception still propagates to
                // the outer handler.
                try {
                    wsdlWriter.writeWSDL(definitions[j], writer);
                    writer.flush();
                } finally {
                    writer.close();
                }
            }
        } catch(Exception e) {
            throw new RuntimeWrappedException("Creating WSDLs: ", e);
        }
    }

    /**
     * For a WSDL file it returns the targetNamespace of each schema in its types; when the file
     * cannot be read as WSDL it is treated as a schema, and its root targetNamespace is returned,
     * or an empty array if it has none.
     */
    private String[] getNamespaces2Import(String schemaFile) {

        Document document = null;
        try {
             document = documentBuilder.parse(schemaFile);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Exception occured while parsing XML", e);
        }

        try {
            Definition definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);

            List tnsList = UtilFactory.getList();

            // A WSDL without a types section yields no namespaces.
            Iterator schemasIterator = (definition.getTypes() == null ? UtilFactory.getList() : definition.getTypes().getExtensibilityElements()).iterator();
            while(schemasIterator.hasNext()) {
                // Schemas in the types section are expected to be UnknownExtensibilityElement
                // instances.
                UnknownExtensibilityElement extEl = (UnknownExtensibilityElement) schemasIterator.next();
                String tns = ElementHelper.getTargetNamespace(extEl.getElement(), null);
                if(tns != null) tnsList.add(tns);
            }

            return (String[]) tnsList.toArray(new String[0]);
        }
        catch(WSDLException e) {
            String tns = ElementHelper.getTargetNamespace(document.getDocumentElement(), null);
            if(tns == null) return new String[0];
            else return new String[] {tns};
        }
    }


    /**
     * Same WSDL-or-schema detection as getNamespaces2Import, but it returns the schema elements
     * themselves, or the root element of a schema file.
     */
    private Element[] getElements2Insert(String schemaFile) {

        Document document = null;
        try {
             document = documentBuilder.parse(schemaFile);
        } catch (Exception e) {
            throw new RuntimeWrappedException("Exception occured while parsing XML", e);
        }

        try {
            Definition definition = WSDLUtil.readWSDL(document.getDocumentElement(), schemaFile);

            List tnsList = UtilFactory.getList();

            Iterator schemasIterator = (definition.getTypes() == null ? UtilFactory.getList() : definition.getTypes().getExtensibilityElements()).iterator();
            while(schemasIterator.hasNext()) {
                UnknownExtensibilityElement extEl = (UnknownExtensibilityElement) schemasIterator.next();
                if (extEl.getElement() != null) tnsList.add(extEl.getElement());
            }

            return (Element[])tnsList.toArray(new Element[0]);
        }
        catch(WSDLException e) {
            if(document.getDocumentElement() == null) return new Element[0];
            else return new Element[] {document.getDocumentElement()};
        }
    }

    /**
     * Does nothing when no definitions were created or no extra types were set.
     */
    private void generateExtraTypes() {

        if(namespaceDefinitionMap.size() == 0   || extraTypes == null || extraTypes.size() == 0) return;

        // In reuse-types mode each extra type is mapped once by the shared generator;
        // getDefinition creates the shared-types definition if no class has done so yet.
        if(reuseTypes) {
            Namespace2Definition ns2def = getDefinition(SCHEMATYPES_CLASS);
            Java2Schema java2Schema = ns2def.java2Schema;

            Iterator typeIter = extraTypes.iterator();
            while(typeIter.hasNext()) {
                Class className = (Class) typeIter.next();
                debugging("(X) Generating extra type: " + className);
                java2Schema.mapJavaType(className);
            }
        }
        else {
            // Otherwise each extra type is mapped by the generator of every definition, so each
            // definition's own schemas contain it.
            Iterator typeIter = extraTypes.iterator();
            while(typeIter.hasNext()) {
                Class className = (Class) typeIter.next();
                // is necessary to map extra type in all schemas, since some of previous 
                // mapping could return already mapped type
                Iterator ns2defIter = namespaceDefinitionMap.values().iterator();
                while(ns2defIter.hasNext()) {
                    Namespace2Definition ns2def = (Namespace2Definition) ns2defIter.next();
                    Java2Schema java2Schema = ns2def.java2Schema;
                    java2Schema.mapJavaType(className);
                }
            }
        }
    }

    /**
     * Adds the generated schemas and inserted schemas to the types sections, adds imports for
     * referenced schemas to every definition, and returns all definitions.
     */
    private Definition[] updateDefinitions() {

        Set importSet = null;

        // Without type reuse each definition receives its own generator's schemas and the inserted
        // schemas.
        if(!reuseTypes) {
            Iterator defIter = namespaceDefinitionMap.values().iterator();
            while(defIter.hasNext()) {
                Namespace2Definition ns2def = (Namespace2Definition) defIter.next();
                updateTypes(ns2def.definition, ns2def.java2Schema.getAllSchemas().values()  );
                putInsertedSchemas(ns2def.definition);    
            }
        }
        else {
            // With type reuse only the shared-types definition receives schemas and inserted
            // schemas; an import is built for each schema namespace, pointing at the shared-types
            // file.
            Namespace2Definition ns2def = getDefinition(SCHEMATYPES_CLASS);
            updateTypes(ns2def.definition, ns2def.java2Schema.getAllSchemas().values());
            // The keys of getAllSchemas are used as the namespaces to import.
            importSet = getWsdlTypes2Import(ns2def.definition, ns2def.java2Schema.getAllSchemas().keySet());
            putInsertedSchemas(ns2def.definition);    
        }

        // create imports for referenced schemas
        Iterator refIter = namespaceDefinitionMap.values().iterator();
        while(refIter.hasNext()) putReferencedSchemas(((Namespace2Definition)refIter.next()).definition);

        // create result array
        Definition[] defs = new Definition[namespaceDefinitionMap.size()];
        Iterator defIter = namespaceDefinitionMap.values().iterator();
        int defIndex = 0;
        while(defIter.hasNext()) {
            Definition definition = ((Namespace2Definition)defIter.next()).definition;
            defs[defIndex++] = definition;
            // Every definition except the shared-types one receives the import set; the same
            // Import objects are added to each of them.
            if(importSet != null && !SCHEMATYPES_TARGETNAMESPACE.equals(definition.getTargetNamespace())) {
                    Iterator importIter = importSet.iterator();
                    while(importIter.hasNext()) {
                        Import importNS = (Import) importIter.next();
                        definition.addImport(importNS);
                    }
            }
        }

        return defs;
    }
    
    /**
     * An empty collection leaves the definition untouched, so no empty types section is created.
     */
    private void updateTypes(Definition definition, Collection schemaSet) {
        if (schemaSet.isEmpty()) return;
            Types types = definition.getTypes();
            // if types does not exist create them
            if(types == null) {
               types = definition.createTypes();
               definition.setTypes(types);
            }

           // put all schemas to the wsdl
           Iterator schemaIter = schemaSet.iterator();
           while (schemaIter.hasNext()) {
                // Each schema Element is wrapped in an UnknownExtensibilityElement so it can sit
                // inside wsdl:types.
                UnknownExtensibilityElement unknwExtEl = new UnknownExtensibilityElement();
                unknwExtEl.setElement((Element) schemaIter.next());
                types.addExtensibilityElement(unknwExtEl);
           }
    }


    /**
     * Creates one import per namespace; all of them share the same location.
     */
    private final Set getWsdlTypes2Import(Definition definition, Collection schemaSet) {
        final Set importSet = UtilFactory.getSet();
        // create an import of the shared types definition for each namespace
        final Iterator nsIter = schemaSet.iterator();

        while (nsIter.hasNext()) {
           Import defImport = definition.createImport();
           defImport.setNamespaceURI((String) nsIter.next());
           defImport.setLocationURI(SCHEMATYPES_LOCATION_URI);
           importSet.add(defImport);
        }

        return importSet;
    }

    /**
     * Every call parses each inserted file again with getElements2Insert; nothing is cached
     * between definitions.
     */
    private final void putInsertedSchemas(Definition definition) {
        if (insertedSchemas.isEmpty()) return;
	        
        Types types = definition.getTypes();
        // if types does not exist create them
        if(types == null) {
            types = definition.createTypes();
            definition.setTypes(types);
        }
	
	    // put all schemas to the wsdl
    	final Iterator schemaIterator = insertedSchemas.iterator();

        while (schemaIterator.hasNext()) {
        	final String schema = (String) schemaIterator.next();
            final Element[] elems2Insert = getElements2Insert(schema);
            for (int i = 0; i < elems2Insert.length; i++) {
                final UnknownExtensibilityElement extElem = new UnknownExtensibilityElement();
                extElem.setElement(elems2Insert[i]);
                types.addExtensibilityElement(extElem);
            }
        }
    }
	    
    /**
     * The import location is the schema path as configured, not the "file:" form that
     * parseMappingSchema may have used.
     */
    private final void putReferencedSchemas(Definition definition) {
	    // import all referenced schemas into the wsdl
    	final Iterator schemaIterator = referencedSchemas.iterator();
    	        
        while (schemaIterator.hasNext()) {
        	final String schema = (String) schemaIterator.next();
            final String[] namespacesToImport = getNamespaces2Import(schema);
            
            for (int i = 0; i < namespacesToImport.length; i++) {
                final Import defImport = definition.createImport();
                
                defImport.setLocationURI(schema);
                defImport.setNamespaceURI(namespacesToImport[i]);
                definition.addImport(defImport);
            }
        }
    }
    
    /**
     * Builds target namespace + flat class name + "#" + method name + "#" + Base64 of the UTF-8
     * signature. For namespace "urn:x/", class "A" and method foo, this gives "urn:x/A#foo#"
     * followed by the encoded signature, so overloaded methods get different identifiers.
     */
    private final String generateMethodIdentifier() {
        // Reads the definition, flatClassName and method fields, so it is valid only after
        // processClass has set them for the current method.
        StringBuffer methodID = new StringBuffer();
        methodID.append(definition.getTargetNamespace());
        methodID.append(flatClassName);
        methodID.append("#");
        methodID.append(method.getName());
        methodID.append("#");
        
        try {
            methodID.append(new String(Base64.encode(SignatureHelper.getSignature(method).getBytes(Constants.UTF_8), false), Constants.UTF_8));
        }
        catch(UnsupportedEncodingException e) {
            // Failure to encode as UTF-8 is rethrown wrapped rather than declared.
            throw new RuntimeWrappedException(e);
        }

        return methodID.toString();
    }

    
    /**
      *Process java class and creates a definition for it.
      *@param clazz - Java class to process
    **/
    private final void processClass(Class clazz) {
        // Sets the per-class fields, creates the portType and, unless the mode is
        // MODE_TO_PORTTYPE, the binding; then emits one operation per eligible method and finally
        // the service, but only in MODE_TO_SERVICE.
        debugging("::> Processing class: '" + clazz.getName() + "'");
        
        // set actual class
        this.clazz = clazz;
        
        // introspect class and server
        this.superClass = ClassHelper.getSuperClass(clazz, inheritanceMapping);
        this.flatClassName = ClassHelper.getFlatName(clazz);
        // Source information is gathered only when introspection is on; otherwise MethodInfo
        // receives null.
        this.classInfo = introspectSources ? ClassHelper.sourceIntrospection(clazz, classLoader) : null;
        // getMethods returns public methods, inherited ones included, so methods of superclasses
        // and interfaces are also candidates.
        this.methods = clazz.getMethods();
        this.methodUtil = new MethodUtil(clazz);
        // Resets the duplicate tracking so each class emits its own operations.
        this.definedSignatures = UtilFactory.getSet();
        
        // create/get definition and java2Schema
        Namespace2Definition ns2def = getDefinition(clazz);
        // The definition and generator are set before the portType is created, because the helpers
        // read these fields.
        this.definition = ns2def.definition;
        this.java2Schema = ns2def.java2Schema;
        
        // create portType
        this.portType = processPortType();

        // create binding unless only the portType is required
        if (processingMode != MODE_TO_PORTTYPE) this.binding = processBinding();
        else this.binding = null;
        
        // process method
        int methodID = 1;
        
        // The local counter starts at 1 for each class and numbers overloaded variants; it is
        // copied into this.methodID for each method.
        for (int i = 0; i < methods.length; i++) {
            this.method = methods[i];

            this.modifiers = method.getModifiers();

            // test public, nonstatic method and declaring class methods
            if (method.getDeclaringClass() == Object.class ||
                    !Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) 
                continue;
            
            // Signature string that is used in names, the soapAction and the JavaOperation
            // extension.
            this.methodSignature = SignatureHelper.getSignature(method);
            
            this.methodCompleteName = clazz.getName() + "." + method.getName() + methodSignature;

            // test method's inclusion
            if (!testMethodInclusion(methodCompleteName)) {
                // Excluded methods leave no trace and do not change the overload counter.
                debugging("    Method '" + method.getName() + "' was forbidden");
                continue;
            }

            // test inheritance for overriding methods
            try {
                    // Any exception from the lookup, such as no matching method or a null
                    // superClass, is caught below and treated as having no parent method, so no
                    // inheritance check is made.
                    Method superMethod = superClass.getMethod(method.getName(), method.getParameterTypes());
                    String superSignature = superClass.getName() + "." + superMethod.getName() + SignatureHelper.getSignature(superMethod);
                    // An override is dropped when the superclass method is excluded, unless the
                    // subclass method itself is listed in includedMethods.
                    if (!testSuperMethodInclusion(methodCompleteName, superSignature)) {
                        debugging("    Method '" + method.getName() + "' was forbidden due to inheritance");
                        continue;
                    }
            }
            catch (Exception e) { /* no such parent method */ }

            // process new method: create methodInfo
            this.methodInfo = new MethodInfo(method, multipartMethods, classInfo, typeMappingContext, inOutAttachments);
            
            // make method's definition signature
            String methodDefSig = methodInfo.getName() + "#" + methodSignature;
            
            // get one-way flag for method
            this.oneway = oneWayMethods.contains(methodCompleteName); 

            // get overloading info for method
            this.overloading =  methodUtil.isOverloaded(method);
            // Trace: foo (not overloaded) gets 1 and the counter stays 1; bar(int) and
            // bar(String), both overloaded, get 1 and 2; a later baz gets 3.
            this.methodID = methodID;

            // calc and set soap action URI for method
            if(bindingStyle == BINDING_STYLE_DOCUMENT) {
                // Document style uses the method identifier as the soapAction.
                this.soapAction = generateMethodIdentifier();
            }
            else {
                // RPC style uses an empty soapAction for SOAP 1.1 and none for SOAP 1.2.
                this.soapAction = protocol == PROTOCOL_SOAP11 ? "" : null;
            }

            // increase methodID only for overloaded methods
            if (overloading) methodID++;

            // endure that similar methodSignatures are processed only once,
            // that is in case of overriding in derived class (previous duplicit test takes care of inheritance)
            if (definedSignatures.contains(methodDefSig)) continue;
            // The counter was already increased above, so a variant skipped as a duplicate here
            // still uses up a number; the key is MethodInfo's name plus the signature.
            definedSignatures.add(methodDefSig);
            
            //// start processing method
            debugging("    { Processing method: '" + method.getName() + "' {");

            // create operation
            this.operation = processOperation();

            // process message part input of operation
            processMessageInput();

            // process message part output of operation
            processMessageOutput();

            // process message part faults of operation
            processMessageFault();

            // create binding only if binding is required
            if(processingMode == MODE_TO_PORTTYPE) {
                // In portType-only mode no binding pieces are built, because binding is null.
                debugging("    }}");
                continue;
            }
            
            // create binding operation
            this.bindingOperation = processBindingOperation();

            // create soap body
            this.soapBody = processSOAPBody();

            // process binding input
            processBindingInput();

            // process binding output
            processBindingOutput();

            // process binding fault
            processBindingFault();

            // The soapBody created for this method has by now been placed into both its input and
            // output bindings.
            debugging("    }}");
            
        }
        //// end processing method

        // only binding is required, service can not be created
        if(processingMode != MODE_TO_SERVICE) return;

        // create service to have WSDL usable for service calling
        processService();
    }
    
    /* processing portType ----------------------------------------------------- */

    private final PortType processPortType() {
        // In runtime mode the portType is named by the class UID, otherwise by the flat class
        // name.
        PortType portType = definition.createPortType();

        if(runtimeMode) portType.setQName(new QName(definition.getTargetNamespace(), ClassHelper.getClassUID(clazz)));
        else portType.setQName(new QName(definition.getTargetNamespace(), flatClassName));

        // Added to the shared definition; processOperation adds the operations to this portType.
        definition.addPortType(portType);

        debugging("      PortType created: name='" + portType.getQName() + "'");

        return portType;
    }

    /* end processing portType ------------------------------------------------- */

    /* processing binding ------------------------------------------------------ */

    private final Binding processBinding() {
        // Uses the same local name as the portType and refers to it.
        Binding binding = definition.createBinding();

        if(runtimeMode) binding.setQName(new QName(definition.getTargetNamespace(), ClassHelper.getClassUID(clazz)));
        else binding.setQName(new QName(definition.getTargetNamespace(), flatClassName));
        
        binding.setPortType(portType);

        // use soapbinding
        SOAPBinding soapBinding = protocol == PROTOCOL_SOAP11 ? new SOAPBinding() : new SOAP12Binding();

        // The SOAP style follows bindingStyle; a SOAP12Binding is used for any protocol other than
        // SOAP 1.1.
        if(bindingStyle == BINDING_STYLE_DOCUMENT) soapBinding.setStyle("document");
        else  soapBinding.setStyle("rpc");

        // The transport URI is the SOAP-over-HTTP one for both SOAP versions.
        soapBinding.setTransportURI("http://schemas.xmlsoap.org/soap/http");
        binding.addExtensibilityElement(soapBinding);

        definition.addBinding(binding);

        debugging("      Binding created: name='" + binding.getQName() + "'");

        return binding;
    }

    /* end processing binding -------------------------------------------------- */

    /* processing operation ---------------------------------------------------- */

    private final Operation processOperation() {
        // The operation name comes from MethodInfo, and one-way methods get the ONE_WAY style.
        Operation operation = definition.createOperation();
        operation.setName(methodInfo.getName());
        operation.setStyle(oneway ? OperationType.ONE_WAY : OperationType.REQUEST_RESPONSE);
        portType.addOperation(operation);

        debugging("        Operation created: name='" + operation.getName() + "'");

        return operation;
    }

    /* end processing operation ------------------------------------------------ */

    /* processing Messageinput ---------------------------------------------------- */

    private final void processMessageInput() {
        // create Message
        Message inputMsg = definition.createMessage();
        // Input message names always include the method number, e.g. "A_foo_1_Request", unlike the
        // output and fault messages, which include it only when overloaded.
        inputMsg.setQName(new QName(definition.getTargetNamespace(), 
                                               flatClassName + "_" + methodInfo.getName()+ "_" + methodID + "_Request"));

        // get parameter order
        List paramOrder = UtilFactory.getList();

        // process parameters with IN and IN/OUT direction
        for (int j = 0; j < methodInfo.getParameterTypes().length; j++) {
            // Every parameter name goes into the parameter order, OUT parameters included, before
            // OUT parameters are skipped below.
            paramOrder.add(methodInfo.getParameterNames()[j]);

            // skip OUT parameters
            if (methodInfo.getParameterDirection(j) == MethodInfo.OUT) continue;

            // mapJavaType gives the schema type. With literal use, mapSchemaType then returns an
            // element named after the parameter in that type's namespace, and the part refers to
            // that element; with encoded use the part refers to the type directly.
            QName qName = java2Schema.mapJavaType(methodInfo.getParameterTypes()[j]);
            if (soapEncoding == SOAP_USE_LITERAL) {
                QName elemQName = new QName(qName.getNamespaceURI(), methodInfo.getParameterNames()[j]);
                qName = java2Schema.mapSchemaType(methodInfo.getParameterTypes()[j], elemQName, qName);
            }

            Part part = definition.createPart();
            part.setName(methodInfo.getParameterNames()[j]);
            if(soapEncoding == SOAP_USE_ENCODED) {
                part.setTypeName(qName);
            }
            else {
                part.setElementName(qName);
            }

            // Parts follow the order of the method's parameters.
            inputMsg.addPart(part);
        }

        definition.addMessage(inputMsg);

        // create Input
        Input input = definition.createInput();
        // The input gets a name only for overloaded methods, e.g. "foo_2_input", so the overloaded
        // variants can be told apart.
        if (overloading) input.setName(methodInfo.getName() + "_" + methodID + "_input");
        input.setMessage(inputMsg);
        operation.setInput(input);

        // Parameter ordering lists all parameters in declaration order.
        operation.setParameterOrdering(paramOrder);

        debugging("        Message created: name='" + inputMsg.getQName() + "'");
    }

    /* end processing Messageinput ------------------------------------------------- */

    /* processing Messageoutput ---------------------------------------------------- */

    private final void processMessageOutput() {
        // One-way operations have neither an output nor faults.
        if (oneway) return;

        // create Message
        Message outputMsg = definition.createMessage();
        // For example, "A_foo_2_Response" for an overloaded variant and "A_foo_Response"
        // otherwise.
        if (overloading)
            outputMsg.setQName(new QName(definition.getTargetNamespace(), 
                                                    flatClassName + "_" + methodInfo.getName() + "_" + methodID + "_Response"));
        else
            outputMsg.setQName(new QName(definition.getTargetNamespace(), 
                                                    flatClassName + "_" + methodInfo.getName() + "_Response"));

        // if method has return value process it
        if (methodInfo.getReturnValueType() != Void.TYPE) {
            // Methods returning void get no "response" part.
            QName qName = java2Schema.mapJavaType(methodInfo.getReturnValueType());
            // The wrapper element is named after the type with "_Response" added, e.g. type "Foo"
            // gives "Foo_Response", in the type's namespace.
            QName qNameElem = new QName(qName.getNamespaceURI(), qName.getLocalPart() + "_Response");
            if (soapEncoding == SOAP_USE_LITERAL)
                qName = java2Schema.mapSchemaType(methodInfo.getReturnValueType(), qNameElem, qName);

            Part part = definition.createPart();
            part.setName("response");

            if(soapEncoding == SOAP_USE_ENCODED) {
                part.setTypeName(qName);
            }
            else {
                part.setElementName(qName);
            }

            outputMsg.addPart(part);
        }

        // process parameters with OUT and IN/OUT direction
        for (int j = 0; j < methodInfo.getParameterTypes().length; j++) {
            // skip IN parameters
            if (methodInfo.getParameterDirection(j) == MethodInfo.IN) continue;

            // OUT and IN/OUT parameters are added as output parts after the return part, mapped
            // the same way as the inputs.
            QName qName = java2Schema.mapJavaType(methodInfo.getParameterTypes()[j]);
            if (soapEncoding == SOAP_USE_LITERAL) {
                QName elemQName = new QName(qName.getNamespaceURI(), methodInfo.getParameterNames()[j]);
                qName = java2Schema.mapSchemaType(methodInfo.getParameterTypes()[j], elemQName, qName);
            }

            Part part = definition.createPart();
            part.setName(methodInfo.getParameterNames()[j]);
            if(soapEncoding == SOAP_USE_ENCODED) {
                part.setTypeName(qName);
            }
            else {
                part.setElementName(qName);
            }

            outputMsg.addPart(part);
        }
        
        definition.addMessage(outputMsg);

        // create Output
        Output output = definition.createOutput();
        // Named only for overloaded methods, matching the input naming.
        if (overloading) output.setName(methodInfo.getName() + "_" + methodID + "_output");
        output.setMessage(outputMsg);
        operation.setOutput(output);

        debugging("        Message created: name='" + outputMsg.getQName() + "'");
    }

    /* end processing Messageoutput ------------------------------------------------- */

    /* processing Messagefault ---------------------------------------------------- */

    private final void processMessageFault() {
        // only for 2 way methods
        if (oneway) return;

        // create Message for each exception
        for (int j = 0; j < methodInfo.getExceptionTypes().length; j++) {

            // One message and one fault per declared exception, named with the exception class
            // name, e.g. "A_foo_java.io.IOException_Fault".
            Message faultMsg = definition.createMessage();
            if (overloading)
                faultMsg.setQName(new QName(definition.getTargetNamespace(), 
                                              flatClassName + "_" + methodInfo.getName() + "_" + methodID + "_" + methodInfo.getExceptionTypes()[j].getName() + "_Fault"));        
            else
                faultMsg.setQName(new QName(definition.getTargetNamespace(), 
                                                flatClassName + "_" + methodInfo.getName()+ "_" + methodInfo.getExceptionTypes()[j].getName() + "_Fault"));

            Part part = definition.createPart();
            // The part name is the exception class name with a fixed prefix, and the part is typed
            // as xsd:string.
            part.setName("garnetor-java-mapping." + methodInfo.getExceptionTypes()[j].getName());
            part.setTypeName(new QName("http://www.w3.org/2001/XMLSchema", "string"));

            faultMsg.addPart(part);            

            definition.addMessage(faultMsg);

            // create Fault
            Fault fault = definition.createFault();
            // Fault names are numbered from 1, e.g. foo_fault1 and foo_fault2; processBindingFault
            // must produce the same names so binding faults match these faults.
            if (overloading)
                fault.setName(methodInfo.getName() + "_" + methodID + "_fault" + (j + 1));
            else
                fault.setName(methodInfo.getName() + "_fault" + (j + 1));
            fault.setMessage(faultMsg);
            operation.addFault(fault);

            debugging("        Message created: name='" + faultMsg.getQName() + "'");
        }
    }

    /* end processing Messagefault ------------------------------------------------- */


    /* processing binding operation -------------------------------------------- */

    private final BindingOperation processBindingOperation() {
        // Links the binding operation to the operation just created; both have the MethodInfo
        // name.
        BindingOperation bndOperation = definition.createBindingOperation();
        bndOperation.setName(methodInfo.getName());
        bndOperation.setOperation(operation);

        // Records the Java method name and signature in the binding operation when Java mapping
        // extensions are on.
        if (javaMappingExtension) {
            JavaOperation javaOperation = new JavaOperation();
            javaOperation.setJavaName(methodInfo.getName());
            javaOperation.setJavaSignature(methodSignature);
            bndOperation.addExtensibilityElement(javaOperation);
        }
        
        // use soap operation
        SOAPOperation soapOperation = protocol == PROTOCOL_SOAP11 ? new SOAPOperation() : new SOAP12Operation();
        if(bindingStyle == BINDING_STYLE_DOCUMENT) soapOperation.setStyle("document");
        else soapOperation.setStyle("rpc");
        // Empty for SOAP 1.1 RPC, null for SOAP 1.2 RPC, and the method identifier for document
        // style.
        soapOperation.setSoapActionURI(soapAction);
        bndOperation.addExtensibilityElement(soapOperation);

        // Added to the binding of the current class; this is never reached in portType-only mode,
        // where binding is null.
        binding.addBindingOperation(bndOperation);

        debugging("        BindingOperation created: name='" + bndOperation.getName() + "'");

        return bndOperation;
    }

    /* end processing binding operation ---------------------------------------- */

    /* processing soap body ---------------------------------------------------- */

    private final SOAPBody processSOAPBody() {
        // A SOAP12Body is used for any protocol other than SOAP 1.1.
        SOAPBody soapBody = protocol == PROTOCOL_SOAP11 ? new SOAPBody() : new SOAP12Body();
        if (soapEncoding == SOAP_USE_LITERAL)
            soapBody.setUse("literal");
        else {
            soapBody.setUse("encoded");
            // Encoded bodies list the encoding URIs chosen in initCompiler.
            soapBody.setEncodingStyles(soapEncodingsList);
        }
        
        // The body gets a namespace, the method identifier, for RPC style or encoded use;
        // document/literal bodies get none.
        if(bindingStyle == BINDING_STYLE_RPC || soapEncoding == SOAP_USE_ENCODED)
            soapBody.setNamespaceURI(generateMethodIdentifier());

        debugging("        SOAPBody created: NS=" + soapBody.getNamespaceURI());

        return soapBody;
    }

    /* end processing soap body ----------------------------------------------- */


    /* processing binding input ----------------------------------------------- */

    private final void processBindingInput() {

        // create object for MIME
        MIMEMultipartRelated mimeMultipartRelated = null;

        // process parameters with IN and IN/OUT direction and mark multipart parameters
        for (int j = 0; j < methodInfo.getParameterTypes().length; j++) {
            // Only attachment parameters travelling in the input (IN or IN/OUT) are handled here.
            if (!methodInfo.isMultipart(j) ||
                    methodInfo.getParameterDirection(j) == MethodInfo.OUT) continue;

            // The multipart wrapper is created on the first attachment; its first MIME part
            // carries the SOAP body, and each attachment then gets its own part.
            if (mimeMultipartRelated == null) {
                mimeMultipartRelated = new MIMEMultipartRelated();

                // add soap body to MIME
                MIMEPart MimePart = new MIMEPart();
                MimePart.addExtensibilityElement(soapBody);
                mimeMultipartRelated.addMIMEPart(MimePart);
            }

            MIMEPart MimePart = new MIMEPart();
            mimeMultipartRelated.addMIMEPart(MimePart);

            MIMEContent mimeContent = new MIMEContent();
            // The MIME content names the message part by the parameter name and uses the MIME type
            // that MethodInfo reports.
            mimeContent.setPart(methodInfo.getParameterNames()[j]);
            mimeContent.setType(methodInfo.getMimeType(j));
            MimePart.addExtensibilityElement(mimeContent);
        }

        BindingInput bindingInput = definition.createBindingInput();
        // Named only for overloaded methods, matching the portType input name.
        if (overloading) bindingInput.setName( methodInfo.getName() + "_" + methodID + "_input");

        // if MIME multipart was used and constructed use it now
        if (mimeMultipartRelated != null) {
            // With attachments, the multipart wrapper replaces the plain body, because the body is
            // already inside its first part.
            bindingInput.addExtensibilityElement(mimeMultipartRelated);
        } else
            bindingInput.addExtensibilityElement(soapBody);

        debugging("        BindingInput created: name='" + bindingInput.getName() + "'");

        bindingOperation.setBindingInput(bindingInput);
    }

    /* end processing binding input -------------------------------------------- */


    /* processing binding output ----------------------------------------------- */

    private final void processBindingOutput() {

        // One-way operations have no binding output.
        if(oneway) return;

        MIMEMultipartRelated mimeMultipartRelated = null;

        // process return parameters
        String responseMimeType = typeMappingContext.getAttachmentMimeType(methodInfo.getReturnValueType().getName());
        
        // A return type that the type mapping context maps to an attachment MIME type makes the
        // output multipart: the SOAP body first, then the "response" part.
        if (responseMimeType != null) {
            mimeMultipartRelated = new MIMEMultipartRelated();

            MIMEPart MimeBodyPart = new MIMEPart();
            mimeMultipartRelated.addMIMEPart(MimeBodyPart);
            MimeBodyPart.addExtensibilityElement(soapBody);

            MIMEPart mimePart = new MIMEPart();
            mimeMultipartRelated.addMIMEPart(mimePart);

            MIMEContent mimeContent = new MIMEContent();
            mimeContent.setPart("response");
            mimeContent.setType(responseMimeType );
            mimePart.addExtensibilityElement(mimeContent);
        }
        
        // process parameters with OUT and IN/OUT direction and mark multipart parameters
        for (int j = 0; j < methodInfo.getParameterTypes().length; j++) {
            // OUT and IN/OUT attachment parameters are added after any return attachment, and the
            // wrapper is created if the return value did not need one.
            if (!methodInfo.isMultipart(j) ||
                    methodInfo.getParameterDirection(j) == MethodInfo.IN) continue;

            if (mimeMultipartRelated == null) {
                mimeMultipartRelated = new MIMEMultipartRelated();

                // add soap body to MIME
                MIMEPart MimeBodyPart = new MIMEPart();
                mimeMultipartRelated.addMIMEPart(MimeBodyPart);
                MimeBodyPart.addExtensibilityElement(soapBody);
            }

            MIMEPart mimePart = new MIMEPart();
            mimeMultipartRelated.addMIMEPart(mimePart);

            MIMEContent mimeContent = new MIMEContent();
            mimeContent.setPart(methodInfo.getParameterNames()[j]);
            mimeContent.setType(methodInfo.getMimeType(j));
            mimePart.addExtensibilityElement(mimeContent);
        }

        BindingOutput bindingOutput = definition.createBindingOutput();
        // Named only for overloaded methods, matching the portType output name.
        if (overloading) bindingOutput.setName(methodInfo.getName() + "_" + methodID + "_output");

        // if MIME multipart was used and constructed use it now
        if (mimeMultipartRelated != null) {
            // The same soapBody object used in the binding input also goes into the output, either
            // directly or inside the first MIME part.
            bindingOutput.addExtensibilityElement(mimeMultipartRelated);
        } else
            bindingOutput.addExtensibilityElement(soapBody);

        bindingOperation.setBindingOutput(bindingOutput);

        debugging("        BindingOutput created: name='" + bindingOutput.getName() + "'");

    }

    /* end processing binding output ------------------------------------------- */

    /* processing binding fault ------------------------------------------------ */

    private final void processBindingFault() {

        // process all exceptions
        for (int j = 1; j <= methodInfo.getExceptionTypes().length; j++) {

            // The counter runs from 1, so the names match the 1-based fault names built in
            // processMessageFault. Unlike processMessageFault, this runs for one-way methods too.
            BindingFault bndFault = definition.createBindingFault();
            if (overloading)
                bndFault.setName(methodInfo.getName() + "_" + methodID + "_fault" + j);
            else
                bndFault.setName(methodInfo.getName() + "_fault" + j);

            // use soap fault
            SOAPFault soapFault = protocol == PROTOCOL_SOAP11 ? new SOAPFault() : new SOAP12Fault();
            // Use and encoding styles follow the same rules as processSOAPBody.
            if (soapEncoding == SOAP_USE_LITERAL)
                soapFault.setUse("literal");
            else {
                soapFault.setUse("encoded");
                soapFault.setEncodingStyles(soapEncodingsList);
            }

            // The fault namespace is the target namespace followed directly by the flat class
            // name.
            soapFault.setNamespaceURI(definition.getTargetNamespace() + flatClassName);
            if (overloading)
                soapFault.setName(methodInfo.getName() + "_" + methodID + "_fault" + j);
            else
                soapFault.setName(methodInfo.getName() + "_fault" + j);

            bndFault.addExtensibilityElement(soapFault);
            bindingOperation.addBindingFault(bndFault);

            debugging("        BindingFault created: name='" + bndFault.getName() + "'");
        }
    }

    /* end processing binding fault --------------------------------------------- */

    /* processing service ------------------------------------------------------ */

    private final void processService() {
        // Defaults apply unless a service mapping entry supplies a name or an endpoint; the
        // mapping is ignored in runtime mode.
        String serviceName = DEFAULT_NAME;
        String endpointURI = DEFAULT_URI;

        // get service's name and URI from Service mapping
        if (serviceMapping != null && !runtimeMode) {
            Java2WSDL.ServiceDefinition service = (Java2WSDL.ServiceDefinition) serviceMapping.get(clazz.getName());

            if (service != null) {
                if (service.wsdlServiceName != null) serviceName = service.wsdlServiceName;
                if (service.endpointURI != null) endpointURI = service.endpointURI;
            }
        }

        // In runtime mode the port address is always the runtime endpoint URI.
        if (runtimeMode) endpointURI = runtimeEndpointURI;
        
        QName jServiceQName = new QName(definition.getTargetNamespace(), serviceName);
        
        // The service is looked up by QName, so classes that share a definition and a service name
        // share one service, each adding its own port.
        Service service = definition.getService(jServiceQName);

        if (service == null) {
            service = definition.createService();
            service.setQName(jServiceQName);
            definition.addService(service);
        }

        // use soap port
        Port port = definition.createPort();
        // The port is named by the flat class name and bound to this class's binding.
        port.setName(flatClassName);
        port.setBinding(binding);
        // A SOAP12Address is used for any protocol other than SOAP 1.1.
        SOAPAddress soapAddress = protocol == PROTOCOL_SOAP11 ? new SOAPAddress() : new SOAP12Address();
        soapAddress.setLocationURI(endpointURI);
        port.addExtensibilityElement(soapAddress);

        service.addPort(port);

        debugging("<:: Service created: name='" + service.getQName() + "'");
    }
    
    /* end processing service -------------------------------------------------- */

    private final void debugging(String message) {
        // Prints to standard error only when verbose is positive; a message whose length reaches
        // the limit is cut to that many characters and gets "..." appended.
        if(verbose > 0) {
            if(message.length() >= verbose) message = message.substring(0,verbose) + "...";
            System.err.println(message);
        }
    }

    /**
     * Pairs a definition with the generator that produces its schemas; in reuse-types mode every
     * instance holds the same generator.
     */
    private static final class Namespace2Definition {
        Definition definition;
        Java2Schema java2Schema;
    }
}
