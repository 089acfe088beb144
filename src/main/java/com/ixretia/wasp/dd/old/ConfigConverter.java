/*
 * Converts a service config document and a package document into a DeploymentDescriptor built
 * through Builder. configToDd parses both streams, reads the package-level attributes, creates the
 * descriptor, and then hands the config root to parseConfigRoot. parseConfigRoot walks the
 * ServiceInstance, ServiceBinding, transport, module and schemaRepository children in that order,
 * so bindings can look up the instances added before them. Each ServiceBinding becomes a
 * ServiceEndpoint with its own Processing, which receives interceptors, header processors,
 * serializations and fault serializations found by scanning the config root. A part already in the
 * descriptor is reused when its settings match; otherwise a copy whose name carries a suffix from
 * the shared static counter is added, and leftover content is copied into Configuration objects.
 */
package com.ixretia.wasp.dd.old;

import com.garnetor.util.ElementHelper;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.ConfigurablePart;
import org.ixretia.wasp.dd.Configuration;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Documentation;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Packager;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.TypeMapping;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Converter from the old WASP config and package dd files to WASP 3.0 dd.
 * 
 */
public class ConfigConverter {
    
    /**
     * travel direction
     */
    private static final int IN = 1;
    /**
     * OUT, IN_FAULT and OUT_FAULT, together with IN, are the codes parseHeaders passes to
     * processHeaders, one for each of the in, out, inFault and outFault sections of a Headers
     * element. processHeaders switches on the code to turn on the matching processing flag; a code
     * outside 1 to 4 would turn on no flag at all.
     */
    private static final int OUT = 2;
    private static final int IN_FAULT = 3;
    private static final int OUT_FAULT = 4;
    
    /**
     * Counter for suffixes of generated component names, to avoid duplicate names. 
     */
    private static int counter = -1;

    
    /**
     * Namespace given to builder.create as the target namespace of every descriptor made here, and
     * also used as the namespace of the QName built from the package's dependency value.
     */
    public static final String WASP30_TARGET_NAMESPACE = "http://ixretia.com/wasp/app/3.0";
    public static final String WASP30_CONTEXT = "";
    
    
    
    
    
    /**
     * Converts old WASP dd files to WASP 3.0 dd.
     * 
     * @param builder builder of the dd, a new one is created when null
     * @param configXml old dd for service 
     * @param packageXml old dd for package
     * @return WASP 3.0 dd
     */    
    public static DeploymentDescriptor configToDd(Builder builder, InputStream configXml, InputStream packageXml) throws DeploymentException {
        // Everything below runs inside one try. A DeploymentException thrown anywhere in the
        // conversion reaches the caller unchanged, while any other exception, such as a parser or
        // IO error, is caught at the end and wrapped in a DeploymentException that keeps its
        // message and cause.
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness matters for processConfiguration, which names new elements after
            // attr.getLocalName(); under DOM rules, a node parsed without namespace support
            // returns null from getLocalName.
            factory.setNamespaceAware(true);
            //external entities are not resolved
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            // Both features are set on the factory before newDocumentBuilder is called, because a
            // builder takes its settings from the factory when it is created. A parser that
            // rejects either feature keeps its own default for it, as disableFeature explains.
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            // The config document is parsed before the package document, so a malformed config
            // fails the conversion before the package stream is read at all.
            Document configDoc = docBuilder.parse(configXml);
            Document packageDoc = docBuilder.parse(packageXml);
            
            //config handling
            Element configRoot = configDoc.getDocumentElement();                        
            
            //package handling
            Element packageRoot = packageDoc.getDocumentElement();
            
            // The package root must carry a name attribute with text in it, because that name
            // becomes the descriptor name passed to builder.create. hasAttribute lets a missing
            // attribute and an empty one be reported with different messages.
            String packageName = null;
            if (packageRoot.hasAttribute("name")) {
                packageName = packageRoot.getAttribute("name");
                if ("".equals(packageName)) {
                    throw new DeploymentException("Package name can't be empty string");
                }                
            } else {
                throw new DeploymentException("Can't find package name");
            }
            
            String packageTargetNamespace = WASP30_TARGET_NAMESPACE;
            
            // The version defaults to 1.0 when the attribute is absent or has no text. Any other
            // value, such as 2.1 or abc, is passed to builder.create as it stands, with no format
            // check here.
            String version = "1.0";
            if (packageRoot.hasAttribute("version")) {
                version = packageRoot.getAttribute("version");
                if ("".equals(version)) {
                    version = "1.0";
                }
            }
            
            // The author is read only from an attribute, while description and dependency may also
            // come from child elements. An author with no text means no Packager is set further
            // down.
            String author = "";
            if (packageRoot.hasAttribute("author")) {
                author = packageRoot.getAttribute("author");
            }
            
            
            // getElementOrAttributeValue returns null when there is neither an attribute with text
            // nor a child element whose first node is text. Description and dependency then stay
            // null, and their parts are skipped below.
            String description = getElementOrAttributeValue(packageRoot, "description");
            
            // Only the exact string true turns these flags on, and the same holds for
            // clientPackage below. Values such as True, yes or 1 leave the flag false.
            boolean library = false;
            if (packageRoot.hasAttribute("library")) {
                library = "true".equals(packageRoot.getAttribute("library"));
            }
            
            boolean clientPackage = false;
            if (packageRoot.hasAttribute("hasClientPackage")) {
                clientPackage = "true".equals(packageRoot.getAttribute("hasClientPackage"));
            }
            
            String dependency = getElementOrAttributeValue(packageRoot, "dependency");
                        
            // A null builder is replaced by Builder.createBuilder(), so callers may pass null. A
            // builder that is passed in is used as it is.
            if (builder == null) {
                builder = Builder.createBuilder();
            }
            // The descriptor is created only here, so a missing or empty package name fails before
            // anything is built.
            DeploymentDescriptor dd = builder.create(packageName, packageTargetNamespace, version);
            
            dd.setLibrary(library);
            dd.setClientPackage(clientPackage);
                        
            if (!"".equals(author)) {
    		    // The Packager and the Documentation parts get the fixed names author and
    		    // description, and each is created only when its value exists.
    		    Packager packager = dd.setPackager("author");
    		    packager.setName(author);
            }
            
            if (description != null) {
    		    Documentation documentation = dd.setDocumentation("description");
    		    documentation.setDescription(description);
            }
            
            // Only one dependency is read. Its QName uses the shared target namespace, its local
            // part is the dependency text, and its version is always 1.0, whatever version the
            // package itself declares.
            if (dependency != null) {
                dd.addDependency(new QName(WASP30_TARGET_NAMESPACE, dependency), "1.0");                
            }
                        
            //config element                                                
            parseConfigRoot(configRoot, dd);
            
            // The descriptor is returned only after the whole config tree has been converted. A
            // failure partway through reaches the caller as an exception, and the partly filled
            // descriptor is not returned.
            return dd;
        } catch (Exception e) {
            // The instanceof test lets DeploymentException and its subclasses pass through as they
            // are. Only the other exceptions get a new wrapper.
            if (e instanceof DeploymentException) {
                throw (DeploymentException)e;
            } else {
                throw new DeploymentException(e.getMessage(), e);
            }
        }        
    }
    
    
    /**
     * Turns off a parser feature, ignoring parsers that don't support it.
     * 
     * @param factory parser factory
     * @param feature feature name
     */
    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            // A ParserConfigurationException here means the factory can't support the named
            // feature. It is swallowed, so that parser runs with its own default for the feature,
            // and configToDd goes on parsing.
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException e) {
            //feature not supported by this parser
        }
    }
    
    
    /**
     * Parses config dd and converts its elements to WASP 3.0 format and adds it to dd parameter.
     * 
     * @param configRoot config root element 
     * @param dd WASP 3.0 dd
     */    
    private static void parseConfigRoot(Element configRoot, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {                                          
        //ServiceInstances
        Element[] serviceInstances = ElementHelper.getChildrenElementsByTagName(configRoot, null, "ServiceInstance");
        // Service instances are added first because parseServiceBinding looks up each binding's
        // classRef in dd.getServiceInstances() and throws when the instance isn't there yet.
        for (int i = 0; i < serviceInstances.length; i++) {
            Element serviceInstance = serviceInstances[i];                                    
            //ServiceInstance
            parseServiceInstance(serviceInstance, dd);
        }
        
        //ServiceBindings
        Element[] serviceBindings = ElementHelper.getChildrenElementsByTagName(configRoot, null, "ServiceBinding");
        // Each binding also gets the config root, because the InterceptorChain, Headers,
        // serialization and faultSerialization blocks it refers to are found by name among the
        // root's direct children.
        for (int i = 0; i < serviceBindings.length; i++) {
            Element serviceBinding = serviceBindings[i];                                    
            //ServiceBinding
            parseServiceBinding(configRoot, serviceBinding, dd);
        }
        
        //transports
        Element[] transports = ElementHelper.getChildrenElementsByTagName(configRoot, null, "transport");
        // Transports only take a decoded name and a class, and modules a decoded name and a
        // loader, so where they come in the order has no effect on the bindings.
        for (int i = 0; i < transports.length; i++) {
            Element transport = transports[i];            
            //transport
            parseTransport(transport, dd);
        }
        
        //modules
        Element[] modules = ElementHelper.getChildrenElementsByTagName(configRoot, null, "module");
        for (int i = 0; i < modules.length; i++) {
            Element module = modules[i];            
            //module
            parseModule(module, dd);
        }

        //schemaRepository
        Element schemaRepository = ElementHelper.getChildElementByTagName(configRoot, null, "schemaRepository");
        // The schema repository is handled last because parseSchema adds each schema to the
        // processings that exist in dd at that moment, and those are the ones created for the
        // bindings above.
        if (schemaRepository != null) {
            parseSchemaRepository(schemaRepository, dd);
        }
    }
    

    /**
     * Converts interceptor element to WASP 3.0 interceptor
     * 
     * @param interceptor interceptor element
     * @param dd dd for interceptor 
     * 
     * @return WASP 3.0 interceptor
     */    
    private static Interceptor parseIntercepor(Element interceptor, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        // The name goes through DescriptorConverter.decodeName, which fills nameHolder.name.
        // processInterceptor decodes the instance name the same way before it looks in
        // dd.getInterceptors(), so the stored name and the name used for lookup come from the same
        // decoding.
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();        
        DescriptorConverter.decodeName(getElementOrAttributeValue(interceptor, "name"), nameHolder);        
        Interceptor interceptorInstance = dd.addInterceptor(nameHolder.name, getElementOrAttributeValue(interceptor, "class"));        
        // Both directions start off. processInterceptor sets them from the chain entry as soon as
        // this method returns.
        interceptorInstance.setProcessingInMessages(false);
        interceptorInstance.setProcessingOutMessages(false);
        
        return interceptorInstance;
    }
    

    /**
     * Converts serviceInstance element to WASP 3.0 serviceInstance
     * 
     * @param serviceInstance serviceInstance element
     * @param dd dd for serviceInstance 
     */        
    private static void parseServiceInstance(Element serviceInstance, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        // The decoded name is the key that parseServiceBinding uses when it resolves a binding's
        // classRef in dd.getServiceInstances().
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceInstance, "name"), nameHolder);        
        ServiceInstance serviceInstanceInstance = dd.addServiceInstance(nameHolder.name, getElementOrAttributeValue(serviceInstance, "class"));
        
        //anything via config
        Element clone = (Element)serviceInstance.cloneNode(true);
        // Work is done on a deep clone so that removing name and class, which already became the
        // instance's name and class, leaves the parsed config tree as it was. Every other
        // attribute and child element left on the clone is copied into the instance's
        // configuration.
        removeElementOrAttribute(clone, "name");
        removeElementOrAttribute(clone, "class");
        processConfiguration(clone, serviceInstanceInstance);
    }    
    
    
    /**
     * Converts headerInstance element to WASP 3.0 HeaderProcessor
     * 
     * @param headerInstance headerInstance element
     * @param dd dd for HeaderProcessor 
     * 
     * @return WASP 3.0 HeaderProcessor
     */        
    private static HeaderProcessor parseHeaderInstance(Element headerInstance, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(headerInstance, "name"), nameHolder);        
        HeaderProcessor headerProcessorInstance = dd.addHeaderProcessor(nameHolder.name, getElementOrAttributeValue(headerInstance, "class"));
        
        // All four flags start off. processHeaders then turns on only the flag for the section
        // where the header appeared, and a processor reused from another section gains one more
        // flag.
        headerProcessorInstance.setProcessingInMessages(false);
        headerProcessorInstance.setProcessingOutMessages(false);
        headerProcessorInstance.setProcessingInFaultMessages(false);
        headerProcessorInstance.setProcessingOutFaultMessages(false);
        
        return headerProcessorInstance;        
    }
    
    
    /**
     * Converts transport element to WASP 3.0 Transport
     * 
     * @param transport transport element
     * @param dd dd for transport 
     */            
    private static void parseTransport(Element transport, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {        
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();        
        // A transport contributes only a decoded name and a class. Any other content of the
        // transport element is not read.
        DescriptorConverter.decodeName(getElementOrAttributeValue(transport, "name"), nameHolder);        
        dd.addTransport(nameHolder.name, getElementOrAttributeValue(transport, "class"));                
    }        
    
    
    /**
     * Converts module element to WASP 3.0 Module
     * 
     * @param module module element
     * @param dd dd for module 
     */            
    private static void parseModule(Element module, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {        
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();        
        // A module is registered under its decoded name, with the loader value given as the second
        // argument to addModule.
        DescriptorConverter.decodeName(getElementOrAttributeValue(module, "name"), nameHolder);        
        dd.addModule(nameHolder.name, getElementOrAttributeValue(module, "loader"));                
    }            
    
    
    
    /**
     * Converts schema element to WASP 3.0 schema
     * 
     * @param schema schema element
     * @param dd dd for schema 
     */     
    private static void parseSchema(Element schema, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        //namespaceURI
        String namespaceUri = getElementOrAttributeValue(schema, "namespaceURI");
        
        //locationURL
        String locationUrl = getElementOrAttributeValue(schema, "locationURL");                
        
        //adding schema to all processings, defined in existing dd                        
        Collection processings = dd.getProcessings().values();        
        // The schema is added to every processing that dd holds at this point. The mapping
        // children are parsed again for each processing, so each processing gets its own
        // TypeMapping objects with their own generated names.
        for (Iterator iterator = processings.iterator(); iterator.hasNext();) {
            Processing processing = (Processing)iterator.next();
            processing.addSchema(namespaceUri, locationUrl);                        
            
            //mappings
            Element[] mappings = ElementHelper.getChildrenElementsByTagName(schema, null, "mapping");
            for (int i = 0; i < mappings.length; i++) {
                Element mapping = mappings[i];                                
                parseMapping(mapping, processing, namespaceUri);                
            }        
        }        
    }
    
    
    /**
     * Converts mapping element to WASP 3.0 typeMapping
     * 
     * @param mapping mapping element
     * @param processing processing for typeMapping 
     * @param namespaceUri namespace of mapped types
     */         
    private static void parseMapping(Element mapping, Processing processing, String namespaceUri) throws DuplicatedNameException, DeploymentException {
        // Each type mapping is named typeMapping plus a counter suffix, for example
        // typeMapping43982, because the same mapping element is converted once per processing and
        // every name must be different.
        TypeMapping typeMapping = processing.addTypeMapping("typeMapping" + genarateSuffix());
        String language = getElementOrAttributeValue(mapping, "language");
        typeMapping.setLanguage(language);        
        
        //type
        Element[] maps = ElementHelper.getChildrenElementsByTagName(mapping, null, "type");
        for (int i = 0; i < maps.length; i++) {
            Element map = maps[i];
            // Both the type name and its mapsTo value may be given as an attribute or as a child
            // element's text; a type that lacks either passes null on to QName or addMap.
            String name = getElementOrAttributeValue(map, "name");
            String mapsTo = getElementOrAttributeValue(map, "mapsTo");
            
            // The type name is qualified with the schema's namespaceURI, not with a prefix in
            // scope. For example, name Order under namespaceURI urn:a maps the QName with
            // namespace urn:a and local part Order to the mapsTo text.
            typeMapping.addMap(new QName(namespaceUri, name), mapsTo);
        }            
    }        
    
    
    /**
     * Converts ServiceBinding element to WASP 3.0 ServiceEndpoint
     * 
     * @param configRoot configRoot element 
     * @param serviceBinding serviceBinding element 
     * @param dd dd for ServiceEndpoint 
     */             
    private static void parseServiceBinding(Element configRoot, Element serviceBinding, 
                                            DeploymentDescriptor dd) 
                                            throws DuplicatedNameException, DeploymentException {
        //ServiceEndPoint atribute name
        DescriptorConverter.NameHolder nameHolderBinding = new DescriptorConverter.NameHolder();
        // The decoded binding name gives the endpoint its name and appears in the error messages
        // below. It is decoded separately from the classRef, which names the service instance.
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "name"), nameHolderBinding);        

        //ServiceEndPoint ServiceInstance 
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "classRef"), nameHolder);        
        Map serviceInstances = dd.getServiceInstances();
        // The classRef must name a ServiceInstance that parseConfigRoot has already added.
        // Instance settings read from the binding below are stored on that shared instance, so
        // when two bindings use one instance, the binding converted later overwrites the earlier
        // values.
        ServiceInstance serviceInstance = (ServiceInstance)serviceInstances.get(nameHolder.name);

        if (serviceInstance == null) {
            throw new DeploymentException("Can't find serviceInstance " + nameHolder.name + " for binding " + nameHolderBinding.name);
        }
        
        //defaultTTL
        String defaultTTL = getElementOrAttributeValue(serviceBinding, "defaultTTL");
        // Integer.valueOf accepts only a plain decimal int such as 300 or -1. Text such as 300s or
        // 1.5, or a number beyond the int range, raises NumberFormatException, which is reported
        // as a DeploymentException quoting the text.
        if (defaultTTL != null) {
            try {
                serviceInstance.setDefaultTTL(Integer.valueOf(defaultTTL));
            } catch (NumberFormatException e) {
                throw new DeploymentException("Can't convert defaultTTL to Integer " + defaultTTL);                
            }
        }

        //preload
        String preload = getElementOrAttributeValue(serviceBinding, "preload");
        if (preload != null) {
            // Preload is changed only when the value is present, and then it is true only for the
            // exact text true.
            serviceInstance.setPreload("true".equals(preload));
        }
        

        //automaticallyInstantiated
        String automaticallyInstantiated = getElementOrAttributeValue(serviceBinding, "automaticallyInstantiated");
        if (automaticallyInstantiated != null) {
            // true selects per-client instantiation and any other present value selects shared
            // instantiation. When the value is absent, the instance keeps whatever setting it
            // already had.
            serviceInstance.setInstantiationMethod("true".equals(automaticallyInstantiated)
                    ? ServiceInstance.INSTANTIATION_PER_CLIENT : ServiceInstance.INSTANTIATION_SHARED);

        }
        
        //max instances
        String maxInstances = getElementOrAttributeValue(serviceBinding, "maxInstances");
        if (maxInstances != null) {
            try {
                // maxInstances is parsed the same way as defaultTTL, with the same rule for text
                // that is not an int.
                serviceInstance.setMaxInstances(Integer.valueOf(maxInstances));
            } catch (NumberFormatException e) {
                throw new DeploymentException("Can't convert maxInstances to Integer " + maxInstances);                
            }
        }
                
        //converting        
        ServiceEndpoint service = dd.addServiceEndpoint(nameHolderBinding.name.replace('/', '_'), nameHolderBinding.name, serviceInstance);        
        
        // The endpoint name is the binding name with each slash replaced by an underscore, so
        // /shop/orders becomes _shop_orders and its processing becomes _shop_ordersProcessing; the
        // unchanged name goes in as the second argument. All conversion below runs only when
        // addServiceEndpoint returns an endpoint.
        if (service != null) {
            service.setProcessing(dd.addProcessing(nameHolderBinding.name.replace('/', '_') + "Processing"));
    
            //Protocol            
            String protocol = getElementOrAttributeValue(serviceBinding, "protocol");
            // The protocol is copied only when present, so an absent value leaves the endpoint's
            // protocol as addServiceEndpoint set it.
            if (protocol != null) {
                service.setProtocol(protocol);
            }                    
            
            //Adaptor
            String adaptor = getElementOrAttributeValue(serviceBinding, "adaptor");
            if (adaptor != null) {
                // The adaptor text is matched exactly: RawAdaptor sets type 2, XmlAdaptor sets
                // type 1, and any other present value sets 0. When no adaptor is given, setType is
                // not called.
                if (adaptor.equals("RawAdaptor")) {
                    service.setType(2);
                } else if (adaptor.equals("XmlAdaptor")) {
                    service.setType(1);
                } else {
                    service.setType(0);
                }
            }
            
            //parsing wsdl
            parseWsdl(serviceBinding, service);
            
            //parsing interceptors
            boolean isInterceptor = parseInterceptors(configRoot, serviceBinding, service, dd);

            //parsing headers
            parseHeaders(configRoot, serviceBinding, service, dd);

            //parsing serialization
            boolean isSerialization = parseSerialization(configRoot, serviceBinding, service, dd);
                        
            
            //parsing faults serialization
            boolean isFaultSerialization = parseFaultSerialization(configRoot, serviceBinding, service, dd);
            
            //anything via config
            Element clone = (Element)serviceBinding.cloneNode(true);
            // The clone drops every value that the steps above have already turned into descriptor
            // settings, so processConfiguration copies only the rest. removeElementOrAttribute
            // removes the child element of that name when there is one, and otherwise the
            // attribute.
            removeElementOrAttribute(clone, "name");
            removeElementOrAttribute(clone, "classRef");
            removeElementOrAttribute(clone, "defaultTTL");
            removeElementOrAttribute(clone, "preload");
            removeElementOrAttribute(clone, "automaticallyInstantiated");
            removeElementOrAttribute(clone, "maxInstances");
            removeElementOrAttribute(clone, "protocol");
            // transportInterceptors, serialization and faultSerialization stay on the clone when
            // the parse methods returned false, which happens when they name a predefined block
            // with no matching element. The reference is then kept in the endpoint's
            // configuration.
            if (isInterceptor) {
                removeElementOrAttribute(clone, "transportInterceptors");        
            }            
            removeElementOrAttribute(clone, "headers");
            if (isSerialization) {
                removeElementOrAttribute(clone, "serialization");        
            }
            if (isFaultSerialization) {
                removeElementOrAttribute(clone, "faultSerialization");        
            }                
            removeElementOrAttribute(clone, "adaptor");        
            // parseWsdl reads wsdl only as a child element, so here it is looked up and removed as
            // an element directly.
            Element wsdl = ElementHelper.getChildElementByTagName(clone, null, "wsdl");        
            if (wsdl != null) {
                clone.removeChild(wsdl);
            }
            // What is left on the clone, the unrecognised attributes and child elements, becomes
            // configuration of the endpoint.
            processConfiguration(clone, service);
        }
        
    }        
            

    
    
    /**
     * Converts interceptorChain element to interceptors of WASP 3.0 ServiceEndpoint
     * 
     * @param configRoot configRoot element 
     * @param serviceBinding serviceBinding element 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return false if a predefined interceptor chain is referenced, true otherwise
     */                 
    private static boolean parseInterceptors(Element configRoot, Element serviceBinding, ServiceEndpoint service, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        //ServiceEndPoint atribute name
        DescriptorConverter.NameHolder nameHolderBinding = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "name"), nameHolderBinding);                
        // The transportInterceptors value names an InterceptorChain element, and the chain's
        // entries become interceptors on this endpoint's processing.
        String transportInterceptors = getElementOrAttributeValue(serviceBinding, "transportInterceptors");
        if (transportInterceptors != null) {
            // findElement matches the tag InterceptorChain and the exact name value, and it looks
            // only at the direct children of the config root.
            Element interceptorChain = findElement(configRoot, "InterceptorChain", "name", transportInterceptors); 
            if (interceptorChain == null) {
                // Two chain names are accepted even when no element defines them: they return
                // false, and the caller then keeps the reference in the endpoint's configuration.
                // Any other name with no matching element fails the conversion.
                if (transportInterceptors.equals("serverTransportInterceptors") ||
                    transportInterceptors.equals("clientTransportInterceptors")) {
                    return false;
                }
                throw new DeploymentException("Can't find InterceptorChain " + transportInterceptors + " for binding " + nameHolderBinding.name);
            }
            
            //interceptors
            Element[] interceptors = ElementHelper.getChildrenElementsByTagName(interceptorChain, null, "interceptor");            
            // Entries are passed to processInterceptor in document order. Every path through it
            // adds one interceptor to the processing, so the processing lists them in chain order.
            if (interceptors != null) {
                for (int i = 0; i < interceptors.length; i++) {
                    processInterceptor(configRoot, interceptors[i], service, dd);
                }
                return true;
            }                                         
        }
        // A binding without transportInterceptors also returns true. The caller's removal of that
        // name from the clone then finds nothing to remove.
        return true;
    }                    
    

    /**
     * Converts interceptor element to WASP 3.0 ServiceEndpoint interceptor
     * 
     * @param configRoot configRoot element 
     * @param interceptor interceptor 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     */     
    private static void processInterceptor(Element configRoot, Element interceptor, ServiceEndpoint service, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        // The instance value names an interceptor element among the config root's children, and it
        // is decoded the same way as in parseIntercepor so both sides agree on the name.
        DescriptorConverter.decodeName(getElementOrAttributeValue(interceptor, "instance"), nameHolder);        
        // Each direction is on only for the exact text true, taken from an attribute or child
        // element of the chain entry. When the value is absent, that direction is off.
        boolean in = "true".equals(getElementOrAttributeValue(interceptor, "in"));
        boolean out = "true".equals(getElementOrAttributeValue(interceptor, "out"));                
        
        //getting dd interceptor
        Interceptor ddInterceptor = (Interceptor)dd.getInterceptors().get(nameHolder.name);                   
        Interceptor destination = null;
        // An instance not yet in dd is looked up as an interceptor element among the root's
        // children, converted by parseIntercepor, which registers it in dd, and added to this
        // endpoint's processing.
        if (ddInterceptor == null) {
            //finding new interceptor instance in the config document            
            Element interceptorInstance = findElement(configRoot, "interceptor", "name", nameHolder.name);
            if (interceptorInstance == null) {
                throw new DeploymentException("Can't find interceptor " + nameHolder.name + " for inteceptorChain");                
            }
            ddInterceptor = parseIntercepor(interceptorInstance, dd);
            if (ddInterceptor == null)  {
                throw new DeploymentException("Can't create interceptor " + nameHolder.name + " for interceptorChain");                                
            }            
            service.getProcessing().addInterceptor(ddInterceptor);            
        } else {
            //compare travel direction of new interceptor and existing dd interceptor        
            destination = compareInterceptorDirection(in, out, Collections.singletonMap(nameHolder.name, ddInterceptor));
            // An existing interceptor is reused only if its in and out flags equal this entry's.
            // Otherwise a copy with the same implementation class is added under the name plus a
            // suffix, such as logger43982, so two chains that use logger with different directions
            // get two separate interceptors.
            if (destination == null) {
                //new interceptor
                destination = dd.addInterceptor(nameHolder.name + genarateSuffix(), ddInterceptor.getImplementationClass());                                                
            }
            //add interceptor to the whole chain
            service.getProcessing().addInterceptor(destination);            
            // From here ddInterceptor is whichever interceptor was added to the processing, so the
            // flags below land on that interceptor. For a reused one they are already equal to
            // these values.
            ddInterceptor = destination;
        }
        
        //setting traveling direction
        ddInterceptor.setProcessingInMessages(in);
        ddInterceptor.setProcessingOutMessages(out);                
    }                    
    

    /**
     * Compare travel direction of new interceptor and existing dd interceptor
     * 
     * @param in true if new in
     * @param out true if new out
     * @param interceptors existInterceptorMap
     * 
     * @return Interceptor from map or null
     */     
    private static Interceptor compareInterceptorDirection(boolean in, boolean out, Map interceptors) {
        // Returns the first interceptor whose in and out flags both match. Both callers pass a
        // single-entry map, so there is at most one candidate to check.
        for (Iterator iterator = interceptors.values().iterator(); iterator.hasNext();) {
            Interceptor interceptor = (Interceptor)iterator.next();
            if (interceptor.isProcessingInMessages() == in &&
                interceptor.isProcessingOutMessages() == out) {
                return interceptor;
            }
        }
        return null;
    }                    
    

    /**
     * Converts headers element to header processors of WASP 3.0 ServiceEndpoint processing
     * 
     * @param configRoot configRoot 
     * @param serviceBinding serviceBinding element 
     * @param service ServiceEndpoint     
     * @param dd dd for ServiceEndpoint 
     */                
    private static void parseHeaders(Element configRoot, Element serviceBinding, ServiceEndpoint service, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        //ServiceEndPoint atribute name
        DescriptorConverter.NameHolder nameHolderBinding = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "name"), nameHolderBinding);                
        // The headers value names a Headers block among the root's children. Unlike the
        // interceptor and serialization references, there is no predefined name that is accepted
        // without an element.
        String headers = getElementOrAttributeValue(serviceBinding, "headers");
        if (headers != null) {
            Element eHeaders = findElement(configRoot, "Headers", "name", headers);
            if (eHeaders == null) {
                throw new DeploymentException("Can't find Headers " + headers + " for binding " + nameHolderBinding.name);
            }
                
            // imports
            Element[] imports = ElementHelper.getChildrenElementsByTagName(eHeaders, null, "import");            
            // Any import child rejects the whole Headers block before a single header is
            // processed.
            if (imports.length > 0) {
                throw new DeploymentException("Not supported declaration. Import in headers isn't allowed");
            }            
            
            // in
            Element in = ElementHelper.getChildElementByTagName(eHeaders, null, "in");
            // The four sections are handled in the order in, out, inFault, outFault. Each header
            // inside a section goes to processHeaders with that section's code, and a section that
            // is absent is skipped.
            if (in != null) {
                Element[] inHeaderElements = ElementHelper.getChildrenElementsByTagName(in, null, "header");
                for (int i = 0; i < inHeaderElements.length; i++) {
                    processHeaders(configRoot, imports, inHeaderElements[i], IN, service, dd);
                }                                            
            }
            
            // out            
            Element out = ElementHelper.getChildElementByTagName(eHeaders, null, "out");
            if (out != null) {
                Element[] outHeaderElements = ElementHelper.getChildrenElementsByTagName(out, null, "header");
                for (int i = 0; i < outHeaderElements.length; i++) {
                    processHeaders(configRoot, imports, outHeaderElements[i], OUT, service, dd);
                }                                            
            }
            
            // inFault
            Element inFault = ElementHelper.getChildElementByTagName(eHeaders, null, "inFault");
            if (inFault != null) {
                Element[] inFaultHeaderElements = ElementHelper.getChildrenElementsByTagName(inFault, null, "header");
                for (int i = 0; i < inFaultHeaderElements.length; i++) {
                    processHeaders(configRoot, imports, inFaultHeaderElements[i], IN_FAULT, service, dd);
                }                                            
            }
            
            // outFault            
            Element outFault = ElementHelper.getChildElementByTagName(eHeaders, null, "outFault");
            if (outFault != null) {
                Element[] outFaultHeaderElements = ElementHelper.getChildrenElementsByTagName(outFault, null, "header");
                for (int i = 0; i < outFaultHeaderElements.length; i++) {
                    processHeaders(configRoot, imports, outFaultHeaderElements[i], OUT_FAULT, service, dd);
                }                                            
            }                        
        }                
    }    
        

    /**
     * Converts header element to WASP 3.0 ServiceEndpoint header processor
     * 
     * @param configRoot configRoot element 
     * @param imports import elements
     * @param header header element 
     * @param type in content, out content, in fault or out fault?
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     */                     
    private static void processHeaders(Element configRoot, Element[] imports, Element header, int type, ServiceEndpoint service, DeploymentDescriptor dd) throws DeploymentException, DuplicatedNameException {
        DescriptorConverter.NameHolder nameHolder = new DescriptorConverter.NameHolder();
        // The instance value names a HeaderInstance element, and it is decoded before the lookup
        // in dd.getHeaderProcessors().
        DescriptorConverter.decodeName(getElementOrAttributeValue(header, "instance"), nameHolder);        
        
        //getting dd header processor
        HeaderProcessor headerProcessor = (HeaderProcessor)dd.getHeaderProcessors().get(nameHolder.name);                   
        HeaderProcessor destination = null;
        // parseHeaderInstance registers the new processor in dd under the HeaderInstance's decoded
        // name, so a later header that names the same instance takes the reuse branch below.
        if (headerProcessor == null) {
            //finding new header instance in the config document            
            Element headerInstance = findElement(configRoot, "HeaderInstance", "name", nameHolder.name);
            // A header whose instance is neither in dd nor defined among the root's HeaderInstance
            // children fails the whole conversion.
            if (headerInstance == null) {
                throw new DeploymentException("Can't find headerInstance " + nameHolder.name + " for header");                
            }
            headerProcessor = parseHeaderInstance(headerInstance, dd);
            if (headerProcessor == null)  {
                throw new DeploymentException("Can't create headerProcessor for instance " + nameHolder.name + " for header");                
            }            
            service.getProcessing().addHeaderProcessor(headerProcessor);                        
            
        } else {
            //compare understood headers
            destination = compareMessageHeaders(header, Collections.singletonMap(nameHolder.name, headerProcessor));
            // compareMessageHeaders returns the existing processor only when this entry lists
            // exactly the same understood headers. Otherwise, and also when the entry lists none,
            // a copy of the same class with all four flags off is added under a suffixed name such
            // as session43982 and used instead.
            if (destination == null) {
                //new headerProcessors
                destination = dd.addHeaderProcessor(nameHolder.name + genarateSuffix(), headerProcessor.getImplementationClass());                                                
                destination.setProcessingInMessages(false);
                destination.setProcessingOutMessages(false);
                destination.setProcessingInFaultMessages(false);
                destination.setProcessingOutFaultMessages(false);                
            }
            //add header processor to the whole chain
            service.getProcessing().addHeaderProcessor(destination);            
            // headerProcessor now refers to the processor that was just added to this endpoint's
            // processing, and the understood headers, flags and needsBody below are applied to it.
            headerProcessor = destination;
        }
        
        //seting MessageHeaders
        parseUnderstandHeaders(header, headerProcessor);
                
        //setting travel direction
        switch (type) {
            // Only the flag for this section is turned on. Flags set by earlier entries stay on,
            // so a processor that matches entries in both the in and out sections handles both
            // directions.
            case IN: headerProcessor.setProcessingInMessages(true); break;
            case OUT: headerProcessor.setProcessingOutMessages(true); break;
            case IN_FAULT: headerProcessor.setProcessingInFaultMessages(true); break;
            case OUT_FAULT: headerProcessor.setProcessingOutFaultMessages(true); break;
        }        
                
        //setting needBody
        boolean needsBody = "true".equals(getElementOrAttributeValue(header, "needsBody"));
        headerProcessor.setNeedsBody(needsBody);
         
        //setting configuration
        if (imports != null) {
            // Each import is moved under a new wrapper element named import, since appendChild
            // takes a node out of its former parent, and then the wrapper's children are copied
            // into this processor's configuration.
            for (int j = 0; j < (imports).length; j++) {
                Element e = imports[j].getOwnerDocument().createElement("import");    //NOPMD
                e.appendChild(imports[j]);   //NOPMD
                processConfiguration(e, headerProcessor);
            }                                            
        }
    }                                
    
         
    /**
     * Compare messageHeader elements with understood headers of HeaderProcessor      
     * 
     * @param header header element 
     * @param headerProcessors headerProcessors
     * 
     * @return HeaderProcessors from Map or null
     */             
    private static HeaderProcessor compareMessageHeaders(Element header, Map headerProcessors) throws DeploymentException {
        Element understandHeaders = ElementHelper.getChildElementByTagName(header, null, "understandHeaders");
        // Without an understandHeaders child the result is null, and the caller then adds a new
        // suffixed copy even if the existing processor understands no headers.
        if (understandHeaders == null) {
            return null;
        }        
        Element[] messageHeaders = ElementHelper.getChildrenElementsByTagName(understandHeaders, null, "messageHeader");
        
        //creating QName sets
        Set tmpMessageHeaders = new HashSet(); //NOPMD
        for (int j = 0; j < (messageHeaders).length; j++) {
            Element messageHeader = messageHeaders[j];
            // getQName turns the name attribute into a QName in the context of the messageHeader
            // element. Repeated names collapse in the set, so two messageHeader entries for one
            // name count once.
            QName qname = ElementHelper.getQName(messageHeader, messageHeader.getAttribute("name"));
            tmpMessageHeaders.add(qname);
        }
        
        for (Iterator iterator = headerProcessors.values().iterator(); iterator.hasNext();) {
            HeaderProcessor headerProcessor = (HeaderProcessor)iterator.next();
            Set tmpUnderstoodHeaders = headerProcessor.getUnderstoodHeaders();
            // Equal size together with containsAll amounts to set equality. For example, listed
            // headers a and b match understood headers b and a, while a alone does not match a and
            // b.
            if ((tmpMessageHeaders.size() == tmpUnderstoodHeaders.size()) && 
                tmpMessageHeaders.containsAll(tmpUnderstoodHeaders)) {
                return headerProcessor;
            }
        }
        return null;                
    }                            
    
    
    /**
     * Adds messageHeader elements as understood headers of HeaderProcessor      
     * 
     * @param header header element 
     * @param headerProcessor HeaderProcessor
     */             
    private static void parseUnderstandHeaders(Element header, HeaderProcessor headerProcessor) throws DeploymentException {
        Element understandHeaders = ElementHelper.getChildElementByTagName(header, null, "understandHeaders");
        if (understandHeaders == null) {
            return;
        }        
        // Each messageHeader name is added to the processor's understood headers. Because the same
        // processor may be reused, these may add to names it already holds.
        Element[] messageHeaders = ElementHelper.getChildrenElementsByTagName(understandHeaders, null, "messageHeader");
        for (int j = 0; j < (messageHeaders).length; j++) {
            Element messageHeader = messageHeaders[j];
            QName qname = ElementHelper.getQName(messageHeader, messageHeader.getAttribute("name"));
            headerProcessor.addUnderstoodHeader(qname);            
        }
    }                                    
    
         

    /**
     * Converts wsdl element to WASP 3.0 ServiceEndPoint      
     * 
     * @param serviceBinding serviceBinding element 
     * @param service ServiceEndPoint
     * 
     */             
    private static void parseWsdl(Element serviceBinding, ServiceEndpoint service) 
                                throws DuplicatedNameException, DeploymentException {
        // The wsdl child is optional. When it is present, its file value is required and its
        // service attribute is read as a QName.
        Element wsdl = ElementHelper.getChildElementByTagName(serviceBinding, null, "wsdl");            
        if (wsdl == null) {
            return;
        }
        
        //wsdlURI        
        String file = getElementOrAttributeValue(wsdl, "file");
        if (file == null) {
            throw new DeploymentException("Can't find attribute file for wsdl");
        }
        // The file value becomes the endpoint's WSDL URI as it is, without any resolution or
        // check.
        service.setWsdlURI(file);
        
        //wsdlServiceQName
        QName qname = ElementHelper.getQName(wsdl, wsdl.getAttribute("service"));
        // The service attribute is turned into a QName in the context of the wsdl element, and it
        // is set without any presence check.
        service.setWsdlServiceQName(qname);
    }
    
 
    
    
    /**
     * Converts serialization element to serializations of WASP 3.0 ServiceEndpoint
     * 
     * @param configRoot configRoot element 
     * @param serviceBinding serviceBinding element 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return false if the default serialization is referenced, true otherwise
     */                 
    private static boolean parseSerialization(Element configRoot, Element serviceBinding, ServiceEndpoint service, 
                                           DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        //ServiceEndPoint atribute name
        DescriptorConverter.NameHolder nameHolderBinding = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "name"), nameHolderBinding);                
        // The serialization value names a serialization block among the config root's children.
        // Each serializationInstance inside that block becomes one serialization on the endpoint.
        String serialization = getElementOrAttributeValue(serviceBinding, "serialization");
        if (serialization != null) {
            Element eSerialization = findElement(configRoot, "serialization", "name", serialization);
            if (eSerialization == null) {
                // defaultSerialization is accepted without a matching element and returns false,
                // so the caller keeps the reference in the endpoint's configuration. Any other
                // name with no element fails the conversion.
                if (serialization.equals("defaultSerialization")) {
                    return false;
                }
            
                throw new DeploymentException("Can't find Serialization " + serialization + " for binding " + nameHolderBinding.name);
            }
                
            //imports
            Element[] imports = ElementHelper.getChildrenElementsByTagName(eSerialization, null, "import"); //NOPMD
            // Any import child rejects the serialization block before any instance is converted.
            if (imports.length > 0) {
                throw new DeploymentException("Not supported declaration. Import in serialization isn't allowed");                
            }            
            
            //serializationInstance
            Element[] serializationInstances = ElementHelper.getChildrenElementsByTagName(eSerialization, null, "serializationInstance");            
            if (serializationInstances != null) {
                for (int i = 0; i < serializationInstances.length; i++) {
                    // Each serializationInstance is converted in document order into a
                    // serialization added to this endpoint's processing.
                    Serialization ddSerialization = parseSerializationInstances(serializationInstances[i], serialization, service, dd);
                    
                    //setting configuration
                    for (int j = 0; j < (imports).length; j++) {
                        Element e = imports[j].getOwnerDocument().createElement("import");    //NOPMD                        
                        e.appendChild(imports[j]);   //NOPMD                        
                        processConfiguration(e, ddSerialization);
                    }                                            
                }    
                return true;
            }                                         
        }
        return true;
    }                    

    /**
     * Converts serializationInstance element to WASP 3.0 serialization
     * 
     * @param serializationInstance serializationInstance element 
     * @param serialization serialization name  
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return WASP 3.0 serialization or null
     */                    
    private static Serialization parseSerializationInstances(Element serializationInstance, String serialization, 
                                          ServiceEndpoint service, DeploymentDescriptor dd) 
                                          throws DuplicatedNameException, DeploymentException {
        
        // Serializer and deserializer are both optional here, but processSerializationBasic needs
        // a class from at least one of them.
        Element serializer = ElementHelper.getChildElementByTagName(serializationInstance, null, "serializer");
        Element deserializer = ElementHelper.getChildElementByTagName(serializationInstance, null, "deserializer");
        
        Element[] serializedClasses = ElementHelper.getChildrenElementsByTagName(serializationInstance, null, "serializedClass");            
        // The cases are tried in order: a serializedClass child first, then a schemaPath holding
        // one element, then a default keyed by the serialization name. More than one
        // serializedClass, or more than one schemaPath element, is rejected.
        if  (serializedClasses.length > 1) {
            throw new DeploymentException("Not supported declaration. Only one serializedClass in serializationInstance is allowed");            
        } else if (serializedClasses.length > 0) {             
            Element serializedClass = serializedClasses[0];
            
            //getting hash key
            String className = getElementOrAttributeValue(serializedClass, "class");
            if (className == null) {
                throw new DeploymentException("Can't find class attribute for serializedClass for" + serializationInstance);
            }            
            // The name is keyed by the serialized class, with dots replaced by underscores, so
            // org.example.Order gives serialization_org_example_Order.
            String serializationName = "serialization_" + className.replace('.', '_');
            return processSerialization(serializationInstance, serializer, deserializer, className, serializationName, service, dd);                        
        } 
        
        Element schemaPath = ElementHelper.getChildElementByTagName(serializationInstance, null, "schemaPath");            
        if (schemaPath != null) {
            Element[] types = ElementHelper.getChildrenElementsByTagName(schemaPath, null, "element");            
            if  (types.length > 1) {
                throw new DeploymentException("Not supported declaration. Only one type in schemaPath is allowed");            
            } else if (types.length > 0) {            
                Element type = types[0];
                QName qname = ElementHelper.getQName(type, type.getAttribute("type"));
                //getting hash key
                String typeName = qname.getNamespaceURI() + ":" + qname.getLocalPart();
                // The name is keyed by the type's namespace and local part, so a type with
                // namespace urn:a and local part Order gives serialization_urn:a:Order.
                String serializationName = "serialization_" + typeName;
                return processSerializationType(serializer, deserializer, qname, serializationName, service, dd);            
            } else {
                // A schemaPath without element children returns null and adds nothing to dd or to
                // the processing.
                return null;
            }
                                    
        }                        
        
        
        // With neither a serializedClass nor a schemaPath, the name comes from the block name, so
        // a block named myser gives default_serialization_myser.
        String serializationName = "default_serialization_" + serialization; 
        return processDeafultSerialization(serializer, deserializer, serializationName, service, dd);
    }                        
    

     /**
     * Converts serializer and deserializer elements to WASP 3.0 ServiceEndpoint serialization
     * 
     * @param serializer serializer element 
     * @param deserializer deserializer element 
     * @param serializationName serializationName 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return WASP 3.0 serialization
     */         
    private static Serialization processSerializationBasic(Element serializer, Element deserializer, String serializationName,  
                                               ServiceEndpoint service, DeploymentDescriptor dd)  
                                               throws DuplicatedNameException, DeploymentException {                                               

        String serializerClass = null;
        String deserializerClass = null; 
        // Each class is read only when its element exists, so a missing element and a missing
        // class attribute both leave that class null.
        if (serializer != null) {
            serializerClass = getElementOrAttributeValue(serializer, "class");
        }
        if (deserializer != null) {
            deserializerClass = getElementOrAttributeValue(deserializer, "class");
        }                        
        
        // At least one class is required. A serialization with only a serializer, or only a
        // deserializer, is allowed, and the other class stays null.
        if (serializerClass == null && deserializerClass == null) {
                throw new DeploymentException("Can't find class attribute neither for " + serializer + " nor for " + deserializer);
        }                        
        
        // A serialization is looked up by its generated name. If the name is taken and that one has
        // the same serializer and deserializer classes, it is reused. Otherwise a suffixed one is added.
        Serialization serialization = (Serialization)dd.getSerializations().get(serializationName);
        Serialization destination = null;
        if (serialization == null) {
                        serialization = dd.addSerialization(serializationName, serializerClass, deserializerClass);
                // A new serialization is registered in dd and attached to this endpoint's
                // processing. The reuse branch attaches as well, so every endpoint that uses the
                // serialization lists it.
                service.getProcessing().addSerialization(serialization);                        
        } else {
                //compare serializer and deserializer
                destination = compareSerialization(serializerClass, deserializerClass, Collections.singletonMap(serializationName, serialization));
                // compareSerialization compares with Objects.equals, so two null deserializer
                // classes count as equal. A serialization with the same name but different classes
                // gets a suffixed name, such as serialization_org_example_Order43982.
                if (destination == null) {
                    //new serialization
                    destination = dd.addSerialization(serializationName + genarateSuffix(), serializerClass, deserializerClass);
                }
                //add serialization to the whole chain
                service.getProcessing().addSerialization(destination);           
                serialization = destination;
        }
        return serialization;
    }
    
    
    /**
     * Converts serializationInstance element to WASP 3.0 serialization
     * 
     * @param serializationInstance serializationInstance element 
     * @param serializer serializer element 
     * @param deserializer deserializer element 
     * @param serializedClassName serializedClassName 
     * @param serializationName serializationName 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return WASP 3.0 serialization
     */             
    private static Serialization processSerialization(Element serializationInstance, Element serializer, Element deserializer, String serializedClassName, 
                                          String serializationName, ServiceEndpoint service, DeploymentDescriptor dd)
                                          throws DuplicatedNameException, DeploymentException {                                                                          
        // Lookup and reuse are done first, and then the serialized class is set on whatever came
        // back, including a reused serialization.
        Serialization serialization = processSerializationBasic(serializer, deserializer, serializationName, service, dd);
        
        //setting serializedClass
        serialization.setSerializedClass(serializedClassName);
        
        //setting serializedType
        Element schemaPath = ElementHelper.getChildElementByTagName(serializationInstance, null, "schemaPath");            
        // Here schemaPath is optional extra data: one element also sets the serialized type, no
        // element leaves it unset, and more than one fails.
        if (schemaPath != null) {
            Element[] types = ElementHelper.getChildrenElementsByTagName(schemaPath, null, "element");            
            if  (types.length > 1) {
                throw new DeploymentException("Not supported declaration. Only one type in schemaPath is allowed");            
            } else if (types.length > 0) {
                Element type = types[0];
                QName qname = ElementHelper.getQName(type, type.getAttribute("type"));
                serialization.setSerializedType(qname);                
            }
        }        
        
        return serialization;
    }                            
    
   
     /**
     * Converts serializationInstance element with schema information to WASP 3.0 serialization
     * 
     * @param serializer serializer element 
     * @param deserializer deserializer element 
     * @param type type 
     * @param serializationName serializationName 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return WASP 3.0 serialization
     */             
    private static Serialization processSerializationType(Element serializer, Element deserializer, QName type, 
                                          String serializationName, ServiceEndpoint service, DeploymentDescriptor dd)
                                          throws DuplicatedNameException, DeploymentException {                                                                          
        // This shares the lookup-and-reuse logic, and then the type from schemaPath is set on the
        // result.
        Serialization serialization = processSerializationBasic(serializer, deserializer, serializationName, service, dd);
        
        //setting serializedType
        serialization.setSerializedType(type);
        return serialization;
    }

    
     /**
     * Converts serializer and deserializer elements to WASP 3.0 default serialization
     * 
     * @param serializer serializer element 
     * @param deserializer deserializer element  
     * @param serializationName serializationName 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     * 
     * @return WASP 3.0 serialization
     */                 
    private static Serialization processDeafultSerialization(Element serializer, Element deserializer, 
                                                 String serializationName, ServiceEndpoint service, DeploymentDescriptor dd)                                                  
                                                 throws DuplicatedNameException, DeploymentException {                                                                          
        // A default serialization carries neither a serialized class nor a type, so only the
        // shared lookup and reuse step applies.
        return processSerializationBasic(serializer, deserializer, serializationName, service, dd);
    }
        
    
    /**
     * Compare serializer and deserializer classes with those of Serialization      
     * 
     * @param serializerClass serializerClass
     * @param deserializerClass deserializerClass
     * @param serializations serializations
     * 
     * @return Serialization from Map or null
     */             
    private static Serialization compareSerialization(String serializerClass, String deserializerClass, Map serializations) {
        for (Iterator iterator = serializations.values().iterator(); iterator.hasNext();) {
            Serialization serialization = (Serialization)iterator.next();  
            // A match needs both classes equal under Objects.equals, where two nulls count as
            // equal. Callers pass a single-entry map, so there is at most one candidate to check.
            if (java.util.Objects.equals(serialization.getSerializerClass(), serializerClass) &&
                java.util.Objects.equals(serialization.getDeserializerClass(), deserializerClass)) {
                return serialization;
            }
        }
        return null;        
    }    

    
    
    /**
     * Converts faultSerialization element to fault serializations of WASP 3.0 ServiceEndpoint
     * 
     * @param configRoot configRoot 
     * @param serviceBinding serviceBinding element 
     * @param service ServiceEndpoint     
     * @param dd dd for ServiceEndpoint 
     * 
     * @return false if a predefined fault serialization is referenced, true otherwise
     */                
    private static boolean parseFaultSerialization(Element configRoot, Element serviceBinding, ServiceEndpoint service, 
    							    DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        
        //ServiceEndPoint atribute name
        DescriptorConverter.NameHolder nameHolderBinding = new DescriptorConverter.NameHolder();
        DescriptorConverter.decodeName(getElementOrAttributeValue(serviceBinding, "name"), nameHolderBinding);                
        // The faultSerialization value names a faultSerialization block among the config root's
        // children, and each faultSerializationInstance inside that block is converted.
        String faultSerialization = getElementOrAttributeValue(serviceBinding, "faultSerialization");
        if (faultSerialization != null) {
            Element eFaultSerialization = findElement(configRoot, "faultSerialization", "name", faultSerialization);	
            if (eFaultSerialization == null) {
                // These two names are accepted without a matching element and return false, so the
                // caller keeps the reference in the endpoint's configuration. Any other name with
                // no element fails the conversion.
                if (faultSerialization.equals("defaultFaultSerialization") || 
                    faultSerialization.equals("SOAP12SpecFaultsSerialization")) {
                    return false;
                }
                throw new DeploymentException("Can't find FaultSerialization " + faultSerialization + " for binding " + nameHolderBinding.name);
            }
                
            // imports
            Element[] imports = ElementHelper.getChildrenElementsByTagName(eFaultSerialization, null, "import");            
            // Any import child rejects the faultSerialization block before any instance is
            // converted.
            if (imports.length > 0) {
                throw new DeploymentException("Not supported declaration. Import in faultSerialization isn't allowed");
            }            
            
            // faultSerializationInstance
            Element[] faultSerializationInstances = ElementHelper.getChildrenElementsByTagName(eFaultSerialization, null, "faultSerializationInstance");
            if (faultSerializationInstances != null) {
                for (int i = 0; i < faultSerializationInstances.length; i++) {
                    // The imports array goes on to the serializer and deserializer handling, which
                    // copies it into the configuration of each fault serialization it creates.
                    parseFaultSerializationInstances(faultSerializationInstances[i], imports, service, dd);                                            
                }
                return true;
            }
        }
        return true;
    }    


     /**
     * Converts faultSerializationInstance element to WASP 3.0 fault serializations
     * 
     * @param serializationInstance faultSerializationInstance element 
     * @param imports import elements 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     */     
    private static void parseFaultSerializationInstances(Element serializationInstance, Element[] imports,  
                                    ServiceEndpoint service, DeploymentDescriptor dd)                                    
                                    throws DuplicatedNameException, DeploymentException {                                    
                                    
        // The serializer and the deserializer of one instance are converted separately, into
        // serializer-only and deserializer-only fault serializations. Either may be absent.
        Element serializer = ElementHelper.getChildElementByTagName(serializationInstance, null, "serializer");
        if (serializer != null) {
            processSerializer(serializer, imports, service, dd);             
        }
        
        Element deSerializer = ElementHelper.getChildElementByTagName(serializationInstance, null, "deserializer");
        if (deSerializer != null) {
            processDeserializer(deSerializer, imports, service, dd);             
        }
    }
    

     /**
     * Converts serializer element to WASP 3.0 ServiceEndpoint fault serializations
     * 
     * @param serializer serializer element 
     * @param imports import elements 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     */     
    private static void processSerializer(Element serializer, Element[] imports, ServiceEndpoint service, DeploymentDescriptor dd) 
                        throws DuplicatedNameException, DeploymentException {
        
        // Every exception entry below uses this serializer class, so the class is required before
        // any entry is looked at.
        String implementationClass = getElementOrAttributeValue(serializer, "class");                
        if (implementationClass == null) {
            throw new DeploymentException("Can't find class attribute for " + serializer);
        }
        
        //exception
        FaultSerialization faultSerialization;        
        Element[] exceptions = ElementHelper.getChildrenElementsByTagName(serializer, null, "exception");
        
        // Each exception child creates or reuses its own fault serialization. A serializer without
        // exception children adds nothing.
        for (int i = 0; i < exceptions.length; i++) {
            Element exception = exceptions[i];
            String exceptionClass = getElementOrAttributeValue(exception, "class");                                
            
            if (exceptionClass == null) {
                throw new DeploymentException("Can't find class attribute for " + exceptions);
            }
            
            // The name is keyed by the exception class with dots replaced by underscores, so
            // java.io.IOException gives faultSerializer_java_io_IOException.
            String serializationName = "faultSerializer_" + exceptionClass.replace('.', '_');            
            faultSerialization = (FaultSerialization)dd.getFaultSerializations().get(serializationName);
            FaultSerialization destination = null;
            // A new entry holds only a serializer: its deserializer class is null.
            if (faultSerialization == null) {
	        faultSerialization = dd.addFaultSerialization(serializationName, implementationClass, null);
		service.getProcessing().addFaultSerialization(faultSerialization);
            } else {
                //compare serializer or deserializer
                destination = compareFaultSerialization(implementationClass, null, Collections.singletonMap(serializationName, faultSerialization));
                // Reuse needs the same serializer class and a null deserializer. A same-named
                // entry with a different serializer class leads to a suffixed copy, such as
                // faultSerializer_java_io_IOException43982.
                if (destination == null) {
                    destination = dd.addFaultSerialization(serializationName + genarateSuffix(), implementationClass, null);
                }
                //add serializer/deserializer to the whole chain
                service.getProcessing().addFaultSerialization(destination);           
                faultSerialization = destination;
            }
            //exceptionClass            
            faultSerialization.setSerializedExceptionClass(exceptionClass);
            
            //setting configuration
            if (imports != null) {
                // For each import, a new wrapper element named import takes the import node as its
                // child, moving it there, and the wrapper's children become configuration of this
                // fault serialization.
                for (int j = 0; j < (imports).length; j++) {
                    Element e = imports[j].getOwnerDocument().createElement("import");    //NOPMD
                    e.appendChild(imports[j]);   //NOPMD
                    processConfiguration(e, faultSerialization);
                }                                            
            }
        }
    }
    

     /**
     * Converts deserializer element to WASP 3.0 ServiceEndpoint fault serializations
     * 
     * @param deSerializer deserializer element 
     * @param imports import elements 
     * @param service ServiceEndpoint 
     * @param dd dd for ServiceEndpoint 
     */     
    private static void processDeserializer(Element deSerializer, Element[] imports , ServiceEndpoint service, DeploymentDescriptor dd) 
                        throws DuplicatedNameException, DeploymentException {
        
        // Every fault entry below uses this deserializer class, so the class is required first.
        String implementationClass = getElementOrAttributeValue(deSerializer, "class");                
        if (implementationClass == null) {
            throw new DeploymentException("Can't find class attribute for " + deSerializer);
        }
        
        //fault
        FaultSerialization faultSerialization;        
        Element[] faults = ElementHelper.getChildrenElementsByTagName(deSerializer, null, "fault");

        for (int i = 0; i < faults.length; i++) {
            Element fault = faults[i];
            // The faultCode attribute is turned into a QName in the context of the fault element,
            // and that QName keys the entry.
            QName faultCode = ElementHelper.getQName(fault, fault.getAttribute("faultCode"));
            // A fault code with namespace urn:f and local part Server gives
            // faultDeserializer_urn:f:Server.
            String serializationName = "faultDeserializer_" + faultCode.getNamespaceURI() + ":" + faultCode.getLocalPart();            
            faultSerialization = (FaultSerialization)dd.getFaultSerializations().get(serializationName);
            FaultSerialization destination = null;
            if (faultSerialization == null) {
                // A new entry holds only a deserializer: its serializer class is null.
                faultSerialization = dd.addFaultSerialization(serializationName, null, implementationClass);
		service.getProcessing().addFaultSerialization(faultSerialization);
            } else {
                //compare serializer or deserializer
                destination = compareFaultSerialization(null, implementationClass, Collections.singletonMap(serializationName, faultSerialization));
                // Reuse needs a null serializer and the same deserializer class. Otherwise a copy
                // with a suffixed name is added and used.
                if (destination == null) {
                    destination = dd.addFaultSerialization(serializationName + genarateSuffix(), null, implementationClass);
                }
                //add serializer/deserializer to the whole chain
                service.getProcessing().addFaultSerialization(destination);           
                faultSerialization = destination;
            }                                    
            // The fault code is set on the chosen entry, and that includes an entry that was
            // reused.
            faultSerialization.setFaultCode(faultCode);
            
            //faultActor
            String faultActor = null;
            // The fault actor is set only when present, so a reused entry keeps any actor it
            // already had.
            if ((faultActor = getElementOrAttributeValue(fault, "faultActor")) != null) {
                faultSerialization.setFaultActor(faultActor);            
            }
            //firstDetailElement
            String faultDetail = null;
            // firstDetailElement is turned into a QName in the context of the fault element before
            // it is stored as the fault detail.
            if ((faultDetail = getElementOrAttributeValue(fault, "firstDetailElement")) != null) {
                faultSerialization.setFaultDetail(ElementHelper.getQName(fault, faultDetail));
            }            
            //setting configuration
            if (imports != null) {
                // The imports are wrapped and copied into this fault serialization's configuration
                // in the same way as in processSerializer.
                for (int j = 0; j < (imports).length; j++) {
                    Element e = imports[j].getOwnerDocument().createElement("import");    //NOPMD                
                    e.appendChild(imports[j]);   //NOPMD                
                    processConfiguration(e, faultSerialization);
                }                                            
            }                                    
        }
    }

    
    /**
     * Compare serializer and deserializer classes with those of FaultSerialization      
     * 
     * @param serializerClass serializerClass
     * @param deserializerClass deserializerClass
     * @param faultSerializations faultSerializations
     * 
     * @return FaultSerialization from Map or null
     */             
    private static FaultSerialization compareFaultSerialization(String serializerClass, String deserializerClass, Map faultSerializations) {
        for (Iterator iterator = faultSerializations.values().iterator(); iterator.hasNext();) {
            FaultSerialization faultSerialization = (FaultSerialization)iterator.next();  
            // A match needs both classes equal under Objects.equals, with null equal to null, so a
            // serializer-only entry never matches a deserializer-only request. Callers pass a
            // single-entry map.
            if (java.util.Objects.equals(faultSerialization.getSerializerClass(), serializerClass) &&
                java.util.Objects.equals(faultSerialization.getDeserializerClass(), deserializerClass)) {
                return faultSerialization;
            }
        }
        return null;        
    }    
    
    
    /**
     * Converts all child elements and attributes of element to Configuration elements
     * 
     * @param element element 
     * @param configurablePart owner of the configuration
     */         
    private static void processConfiguration(Element element, ConfigurablePart configurablePart) {
        NodeList nodeList = element.getChildNodes();
        NamedNodeMap attrs = element.getAttributes();
        
        // Nothing is copied when the part has no Configuration object.
        Configuration configuration = configurablePart.getConfiguration();
        Configuration.Config config = null;
        if (configuration != null) {
	    for (int i = 0; i < nodeList.getLength(); i++ ) {
	        Node subNode = nodeList.item(i);
    	        if ( subNode.getNodeType() == Node.ELEMENT_NODE ) {
                    // At most one Config is added per call. It is created on the first element or
                    // attribute found, so an element with no child elements and no attributes adds
                    // none.
                    if (config == null) {
                        config = configuration.addConfig();
                    }                                
                    // Child elements are passed as they are, and text and comment nodes are
                    // skipped. Elements come before the ones made from attributes.
                    config.addElement((Element)subNode);
    	        }
	    }
    	    
    	    for (int i = 0; i < attrs.getLength(); i++) {
    	        Node subNode = attrs.item(i);
    	        if (subNode.getNodeType() == Node.ATTRIBUTE_NODE) {
    	            Attr attr = (Attr)subNode;
    	            //attribute becomes an element with the attribute value as text
    	            Element e = element.getOwnerDocument().createElement(attr.getLocalName());
    	            e.appendChild(element.getOwnerDocument().createTextNode(attr.getValue()));
                    if (config == null) {
                        config = configuration.addConfig();
                    }                                
                    config.addElement(e);
    	        }
    	    }   
	}    
    }    
                        

    /**
     * Converts schemaRepository element to WASP 3.0 schemaRepository
     * 
     * @param schemaRepository schemaRepository element
     * @param dd dd for schemaRepository 
     */     
    private static void parseSchemaRepository(Element schemaRepository, DeploymentDescriptor dd) throws DuplicatedNameException, DeploymentException {
        // parseConfigRoot already checks for null before calling, so this guard matters only for a
        // direct caller.
        if (schemaRepository == null) {
            return;
        }
        
        //schema
        Element[] schemas = ElementHelper.getChildrenElementsByTagName(schemaRepository, null, "schema");        
        // Each schema child is handed to parseSchema, which applies it to every processing
        // currently in dd.
        for (int i = 0; i < schemas.length; i++) {
            Element schema = schemas[i];            
            parseSchema(schema, dd);
        }
    }

    
    /**
     * Finds first child element of root according defined parameters     
     * 
     * @param root root element 
     * @param type type of element
     * @param attribute attribute of element
     * @param value value of attribute
     * 
     * @return child element or null
     */         
    private static Element findElement(Element root, String type, String attribute, String value) {
        // A null root gives null, so a caller sees the same result as when nothing matches.
        if (root == null) {
            return null;
        }
        NodeList nodeList = root.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node subNode = nodeList.item(i);
            if (subNode.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element)subNode;    
                String tagName = e.getTagName();                
                // getTagName is the qualified name including any prefix, so a prefixed tag such as
                // x:serialization doesn't match serialization. Only direct children are searched,
                // and the first match in document order wins.
                if (tagName.equals(type)) {                    
                    String attr = e.getAttribute(attribute);
                    if (attr.equals(value)) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    
    /**
     * Finds value of attribute or child element
     * 
     * @param root root element 
     * @param name name of attribute or name of child element
     * 
     * @return value of attribute or child element or null
     */         
    private static String getElementOrAttributeValue(Element root, String name) {
        if (root == null) {
            return null;
        }        
        // The attribute is read first, and when it has text it is used, ahead of any child element
        // with the same name.
        String value = root.getAttribute(name);        
        
        String result = null;
        if (!"".equals(value)) {
            result = value;
        } else {
            // Only when the attribute is missing or has no text is a child element of that name
            // tried.
            Element e = ElementHelper.getChildElementByTagName(root, null, name);
            if (e != null) {            
                Node node = e.getFirstChild();
                // Only the child's first node is read, and only when it is a text node. A comment
                // before the text, or a CDATA section, gives null, and whitespace around the text
                // is kept as it is.
                if (node != null && node.getNodeType() == Node.TEXT_NODE) {
                    value = node.getNodeValue();
                    result = value;                
                }
            }
        }                
        return result;
    }
    
    
    /**
     * Removes element or atribute, derived from dd, from cloned element
     * 
     * @param root root element 
     * @param name name of attribute or name of child element
     */         
    private static void removeElementOrAttribute(Element root, String name) {
        Element e = null;
        
        // A child element is preferred: when one exists only that element is removed, and an
        // attribute of the same name stays. Only the first such child is removed.
        if ((e = ElementHelper.getChildElementByTagName(root, null, name)) != null) {
            root.removeChild(e);
        } else if (root.hasAttribute(name)) {
            root.removeAttribute(name);
        }
    }
    
    
    /**
     * Generates suffix in order to prevent name conflicts of generated components       
     * 
     * @return decimal string
     */             
    private static String genarateSuffix() {                
        // The static counter starts at -1, and on first use it is seeded with a random value in 0
        // to 65535. A random 0x1234ABCD masked to 0xABCD, which is 43981, makes the first suffix
        // 43982.
        if (counter == -1) {
            counter = new Random().nextInt() & 0xffff;
        }
        // The counter goes up by one on each call and is never reset, so suffixes keep rising
        // across every configToDd call for as long as the class stays loaded.
        counter++;        
        return Integer.toString(counter);
    }    
}
