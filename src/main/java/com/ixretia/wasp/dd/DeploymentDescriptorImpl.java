/*
 * Holds the contents of one deployment descriptor in separate registries per kind of part. Most
 * kinds are maps keyed by local-name strings, dependencies are a QName-keyed map plus an ordered
 * list, and exports and service clients are plain lists. Each add method rejects a name already
 * present in that kind's own map with DuplicatedNameException, then stores the part. Factory
 * overloads build the part with this descriptor as its owner, while the other overloads take a
 * ready part keyed by the local part of its QName name. checkQName and getObjectByGivenQName
 * search across the registries. Every getter hands out the live collection, so changes made
 * through it show up here.
 */
package com.ixretia.wasp.dd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.ixretia.wasp.dd.ClientProcessing;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DuplicatedNameException;
import org.ixretia.wasp.dd.Export;
import org.ixretia.wasp.dd.FaultSerialization;
import org.ixretia.wasp.dd.HeaderProcessor;
import org.ixretia.wasp.dd.Interceptor;
import org.ixretia.wasp.dd.Module;
import org.ixretia.wasp.dd.NamedPart;
import org.ixretia.wasp.dd.Packager;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.Serialization;
import org.ixretia.wasp.dd.ServerProcessing;
import org.ixretia.wasp.dd.ServiceClient;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.ixretia.wasp.dd.ServiceInstance;
import org.ixretia.wasp.dd.ServiceMediator;
import org.ixretia.wasp.dd.Transport;
import org.ixretia.wasp.dd.TypeMapping;
import org.ixretia.wasp.dd.Version;

/**
 * Extends the configurable deployment part, so the descriptor itself carries a Configuration like
 * the parts it owns.
 */
public class DeploymentDescriptorImpl extends DeploymentPartDCImpl implements DeploymentDescriptor {

    /**
     * Keyed by the full QName, namespace included, and kept in step with dependenciesList, which
     * preserves insertion order for getDependencies.
     */
    private Map dependencies = new HashMap();
    private List dependenciesList = new ArrayList();
    /**
     * This map and the other part maps below are keyed by the part's local name, so two parts of
     * one kind that differ only in namespace collide.
     */
    private Map interceptors = new HashMap();
    private Map serializations = new HashMap();
    private Map faultSerializations = new HashMap();
    private Map processings = new HashMap();
    private Map serverProcessings = new HashMap();
    private Map clientProcessings = new HashMap();
    private Map services = new HashMap();
    private Map headerProcessors = new HashMap();
    /**
     * Exports have no name, so this list takes duplicates and is searched linearly by exports().
     */
    private List exports = new ArrayList();
    private Map transports = new HashMap();
    private Map modules = new HashMap();
    private Map serviceInstances = new HashMap();
    private List serviceClients = new ArrayList();
    private Map serviceMediators = new HashMap();
    private Map callMediators = new HashMap();
    private Map typeMappings = new HashMap();
    private String location;
    private Endpoint originalLocation;
    private Endpoint licence;
    private boolean library = false;
    private boolean clientPackage = false;
    private String name;
    private Version version;
    private String targetNamespace;
    private Packager packager;
    /**
     * Replaced by reference in setNamespaces, and getNamespaces returns this same map rather than
     * a copy.
     */
    private HashMap namespaces = new HashMap();
    /**
     * The constructor overwrites this initializer, so a new descriptor starts at 0, not -1.
     */
    private int lastGeneratedXmlnsIndex = -1;
    private QName schemaLocation;
    private String defaultXmlns;
    /**
     * Once cleared through setCanSetLocation, every later setLocation call throws
     * IllegalStateException.
     */
    private boolean canSetLocation = true;

    protected DeploymentDescriptorImpl() {
	// The descriptor has no owner of its own, so null goes up the chain and the inherited
	// Configuration is created with a null descriptor.
	super(null);
	// Field initializers run before the constructor body, so this 0 replaces the -1 declared on
	// the field.
	setLastGeneratedXmlnsIndex(0); // by default 0
    }

    public String getTargetNamespace() {
	return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
	// Null is stored as the empty namespace. This matters because getObjectByGivenQName calls
	// equals on this field, and a descriptor whose target namespace was never set throws
	// NullPointerException there.
	if (targetNamespace == null) {
	    this.targetNamespace = ""; // default targetNamespace
	} else {
	    this.targetNamespace = targetNamespace;
	}
    }

    public String getName() {
	// Reports an unset name as "" rather than null.
	return (name == null?"":name);
    }

    public void setName(String name) {
	// An empty string leaves any earlier name unchanged, and the argument must not be null because
	// length() is called on it.
	if (name.length()>0) this.name = name;
    }

    public Version getVersion() {
	return version;
    }

    public Version setVersion(String versionString) {
	// Each call builds a fresh VersionImpl from the string and replaces the previous version
	// object, which is also returned.
	this.version = new VersionImpl(versionString);
	return version;
    }

    public boolean isLibrary() {
	return library;
    }

    public void setLibrary(boolean library) {
	this.library = library;
    }

    public boolean isClientPackage() {
	return clientPackage;
    }

    public void setClientPackage(boolean clientPackage) {
	this.clientPackage = clientPackage;
    }

    public Interceptor addInterceptor(String name, String implementationClass) throws DuplicatedNameException {
	// The duplicate check covers only interceptors, so the same local name may also exist among
	// serializations, transports or the other kinds.
	if (interceptors.containsKey(name)) throw new DuplicatedNameException("Interceptor "+name);
	InterceptorImpl interceptor = new InterceptorImpl(this);
	interceptor.setName(name);
	interceptor.setImplementationClass(implementationClass);
	interceptors.put(name, interceptor);
	return interceptor;
    }

    public Map getInterceptors() {
	return interceptors;
    }

    public Dependency addDependency(QName referredName, String requiredVersion) throws DuplicatedNameException {
	// Two dependencies clash only when namespace and local part both match, because QName equality
	// covers both.
	if (dependencies.containsKey(referredName)) throw new DuplicatedNameException("Dependency "+referredName.toString());
	DependencyImpl dependency = new DependencyImpl(this);
	dependency.setReferredName(referredName);
	dependency.setRequiredVersion(requiredVersion);
	dependencies.put(referredName, dependency);
	// Appended after the map entry, so the list order follows the order of successful adds.
	dependenciesList.add(dependency);
	return dependency;
    }

    public List getDependencies() {
	return dependenciesList;
    }

    public Packager getPackager() {
	return packager;
    }

    public Packager setPackager(String implementationClass) {
	// Null clears the packager and returns null. Otherwise a new PackagerImpl named after the
	// class replaces any previous one.
	if (implementationClass == null) {
	    packager = null;
	} else {
	    packager = new PackagerImpl(this);
	    packager.setName(implementationClass);
	}
	return packager;
    }

    public Endpoint getLicense() {
	return licence;
    }

    public void setLicense(Endpoint licence) {
	this.licence = licence;
    }
    
    public String getLocation() {
	return location;
    }

    public void setLocation(String location) throws IllegalStateException {
	// Locks only when setCanSetLocation(false) was called earlier, because the flag starts true.
	if (!canSetLocation)
	    throw new IllegalStateException();
	this.location = location;
    }

    public Endpoint getOriginalLocation() {
	return originalLocation;
    }

    public void setOriginalLocation(Endpoint originalLocation) {
	this.originalLocation = originalLocation;
    }

    public Serialization addSerialization(String name, String serializerClass, String deserializerClass) throws DuplicatedNameException {
	if (serializations.containsKey(name)) throw new DuplicatedNameException("Serialization "+name);
	SerializationImpl serialization = new SerializationImpl(this);
	serialization.setName(name);
	serialization.setSerializerClass(serializerClass);
	serialization.setDeserializerClass(deserializerClass);
	serializations.put(name, serialization);
	return serialization;
    }

    public Map getSerializations() {
	return serializations;
    }

    public FaultSerialization addFaultSerialization(String name, String serializerClass, String deserializerClass) throws DuplicatedNameException {
	if (faultSerializations.containsKey(name)) throw new DuplicatedNameException("FaultSerialization "+name);
	FaultSerializationImpl faultSerialization = new FaultSerializationImpl(this);
	faultSerialization.setName(name);
	faultSerialization.setSerializerClass(serializerClass);
	faultSerialization.setDeserializerClass(deserializerClass);
	faultSerializations.put(name, faultSerialization);
	return faultSerialization;
    }


    public Map getFaultSerializations() {
	return faultSerializations;
    }

    public Processing addProcessing(String name) throws DuplicatedNameException {
	if (processings.containsKey(name)) throw new DuplicatedNameException("Processing "+name);
	ProcessingImpl processing = new ProcessingImpl(this);
	processing.setName(name);
	processings.put(name, processing);
	return processing;
    }

    public Map getProcessings() {
	return processings;
    }

    public ServerProcessing addServerProcessing(String name) throws DuplicatedNameException {
	if (serverProcessings.containsKey(name)) throw new DuplicatedNameException("ServerProcessing "+name);
	ServerProcessingImpl serverProcessing = new ServerProcessingImpl(this);
	serverProcessing.setName(name);
	serverProcessings.put(name, serverProcessing);
	return serverProcessing;
    }

    public Map getServerProcessings() {
	return serverProcessings;
    }

    public ClientProcessing addClientProcessing(String name) throws DuplicatedNameException {
	if (clientProcessings.containsKey(name)) throw new DuplicatedNameException("ClientProcessing "+name);
	ClientProcessingImpl clientProcessing = new ClientProcessingImpl(this);
	clientProcessing.setName(name);
	clientProcessings.put(name, clientProcessing);
	return clientProcessing;
    }

    public Map getClientProcessings() {
	return clientProcessings;
    }

    /**
     * Only the name is checked for duplicates. The path and service instance are stored as given.
     */
    public ServiceEndpoint addServiceEndpoint(String name, String path, ServiceInstance serviceInstance) throws DuplicatedNameException {
	if (services.containsKey(name)) throw new DuplicatedNameException("Service "+name);
	ServiceEndpointImpl service = new ServiceEndpointImpl(this);
	service.setName(name);
	service.setPath(path);
	service.setServiceInstance(serviceInstance);
	services.put(name, service);
	return service;
    }

    public Map getServiceEndpoints() {
	return services;
    }

    public HeaderProcessor addHeaderProcessor(String name, String implementationClass) throws DuplicatedNameException {
	if (headerProcessors.containsKey(name)) throw new DuplicatedNameException("HeaderProcessor "+name);
	HeaderProcessorImpl headerProcessor = new HeaderProcessorImpl(this);
	headerProcessor.setName(name);
	headerProcessor.setImplementationClass(implementationClass);
	headerProcessors.put(name, headerProcessor);
	return headerProcessor;
    }

    public Map getHeaderProcessors() {
	return headerProcessors;
    }

    /**
     * Each call appends a new, empty ExportImpl owned by this descriptor, with no name or
     * duplicate check.
     */
    public Export addExport() {
	ExportImpl export = new ExportImpl(this);
	exports.add(export);
	return export;
    }

    public List getExports() {
	return exports;
    }

    public Transport addTransport(String name, String implementationClass) throws DuplicatedNameException {
	if (transports.containsKey(name)) throw new DuplicatedNameException("Transport "+name);
	TransportImpl transport = new TransportImpl(this);
	transport.setName(name);
	transport.setImplementationClass(implementationClass);
	transports.put(name, transport);
	return transport;
    }

    public Map getTransports() {
	return transports;
    }

    public Module addModule(String name, String implementationClass) throws DuplicatedNameException {
	if (modules.containsKey(name)) throw new DuplicatedNameException("Module "+name);
	ModuleImpl module = new ModuleImpl(this);
	module.setName(name);
	module.setImplementationClass(implementationClass);
	modules.put(name, module);
	return module;
    }

    public Map getModules() {
	return modules;
    }

    public ServiceInstance addServiceInstance(String name, String implementationClass) throws DuplicatedNameException {
	if (serviceInstances.containsKey(name)) throw new DuplicatedNameException("ServiceInstance "+name);
	ServiceInstanceImpl serviceInstance = new ServiceInstanceImpl(this);
	serviceInstance.setName(name);
	serviceInstance.setImplementationClass(implementationClass);
	serviceInstances.put(name, serviceInstance);
	return serviceInstance;
    }

    public Map getServiceInstances() {
	return serviceInstances;
    }

    public ServiceClient addServiceClient(QName servicePortType, Endpoint serviceURI) throws RuntimeException {
	ServiceClientImpl serviceClient = new ServiceClientImpl(this);
	// A port type takes precedence, so when both arguments are given only the port type is stored
	// and the URI is dropped.
	if (servicePortType != null) {
	    serviceClient.setServicePortType(servicePortType);
	} else {
	    // With no port type, a URI is required. Passing null for both throws before anything is
	    // added to the list.
	    if (serviceURI == null) throw new IllegalArgumentException();
	    serviceClient.setServiceURI(serviceURI);
	}
	serviceClients.add(serviceClient);
	return serviceClient;
    }

    public List getServiceClients() {
	return serviceClients;
    }

    public ServiceMediator addServiceMediator(String name, String implementationClass) throws DuplicatedNameException {
	if (serviceMediators.containsKey(name)) throw new DuplicatedNameException("ServiceMediator "+name);
	ServiceMediatorImpl serviceMediator = new ServiceMediatorImpl(this);
	serviceMediator.setName(name);
	serviceMediator.setImplementationClass(implementationClass);
	serviceMediators.put(name, serviceMediator);
	return serviceMediator;
    }

    public Map getServiceMediators() {
	return serviceMediators;
    }

    public TypeMapping addTypeMapping(String name) throws DuplicatedNameException {
	if (typeMappings.containsKey(name)) throw new DuplicatedNameException("TypeMapping "+name);
	TypeMappingImpl typeMapping = new TypeMappingImpl(this);
	typeMapping.setName(name);
	typeMappings.put(name, typeMapping);
	return typeMapping;
    }

    public Map getTypeMappings() {
	return typeMappings;
    }

    /**
     * Returns true when any registry already holds the name, letting a caller detect a clash
     * before adding a part.
     */
    public boolean checkQName(QName qname) {
	// Every map except dependencies is probed by local name alone, so the namespace of qname is
	// ignored for them. For example, {urn:a}x matches an interceptor named "x".
	String name = qname.getLocalPart();
	// Dependencies alone are probed by the whole QName, matching how they are keyed. Exports and
	// service clients are never consulted because they have no names.
	if (interceptors.containsKey(name) || dependencies.containsKey(qname)) return true;
	if (serializations.containsKey(name) || faultSerializations.containsKey(name)) return true;
	if (processings.containsKey(name) || serverProcessings.containsKey(name) || clientProcessings.containsKey(name)) return true;
	if (services.containsKey(name) || headerProcessors.containsKey(name)) return true;
	if (transports.containsKey(name) || modules.containsKey(name)) return true;
	if (serviceInstances.containsKey(name) || serviceMediators.containsKey(name) || callMediators.containsKey(name) || typeMappings.containsKey(name)) return true;

	return false;
    }

    /**
     * Replaces the packager directly, with no check and no owner assignment, unlike the String
     * overload.
     */
    public void setPackager(Packager packager) {
	this.packager = packager;
    }

    public void addSerialization(Serialization serialization) throws DuplicatedNameException {
	// Keys by the local part of the part's QName name, so the part must already have a name. Its
	// namespace plays no role in the duplicate check.
	String name = serialization.getName().getLocalPart();
	if (serializations.containsKey(name)) throw new DuplicatedNameException("Serialization "+name);
	serializations.put(name, serialization);
    }

    public void addFaultSerialization(FaultSerialization faultSerialization) throws DuplicatedNameException {
	String name = faultSerialization.getName().getLocalPart();
	if (faultSerializations.containsKey(name)) throw new DuplicatedNameException("FaultSerialization "+name);
	faultSerializations.put(name, faultSerialization);
    }

    public void addServiceMediator(ServiceMediator serviceMediator) throws DuplicatedNameException {
	String name = serviceMediator.getName().getLocalPart();
	if (serviceMediators.containsKey(name)) throw new DuplicatedNameException("ServiceMediator "+name);
	serviceMediators.put(name, serviceMediator);
    }

    public void addExport(Export export) {
	// A null export is ignored rather than added. Exports added here must be ExportImpl instances,
	// because exports() casts every element to that class.
	if (export != null) exports.add(export);
    }

    public void addInterceptor(Interceptor interceptor) throws DuplicatedNameException {
	String name = interceptor.getName().getLocalPart();
	if (interceptors.containsKey(name)) throw new DuplicatedNameException("Interceptor "+name);
	interceptors.put(name, interceptor);
    }

    public void addHeaderProcessor(HeaderProcessor headerProcessor) throws DuplicatedNameException {
	String name = headerProcessor.getName().getLocalPart();
	if (headerProcessors.containsKey(name)) throw new DuplicatedNameException("HeaderProcessor "+name);
	headerProcessors.put(name, headerProcessor);
    }

    public void addDependency(Dependency dependency) throws DuplicatedNameException {
	QName name = dependency.getReferredName();
	// A dependency with a null referred name skips the duplicate check. The map then keeps one
	// entry under the null key, while the list receives every such dependency.
	if (name != null && dependencies.containsKey(name)) throw new DuplicatedNameException("Dependency "+name.toString());
	dependencies.put(name, dependency);
	dependenciesList.add(dependency);
    }

    public void addModule(Module module) throws DuplicatedNameException {
	String name = module.getName().getLocalPart();
	if (modules.containsKey(name)) throw new DuplicatedNameException("Module "+name);
	modules.put(name, module);
    }

    public void addServiceEndpoint(ServiceEndpoint service) throws DuplicatedNameException {
	String name = service.getName().getLocalPart();
	if (services.containsKey(name)) throw new DuplicatedNameException("Service "+name);
	services.put(name, service);
    }

    /**
     * Appended without a null or duplicate check, unlike the factory overload, which requires a
     * port type or URI.
     */
    public void addServiceClient(ServiceClient serviceClient) {
	serviceClients.add(serviceClient);
    }

    public void addServiceInstance(ServiceInstance serviceInstance) throws DuplicatedNameException {
	String name = serviceInstance.getName().getLocalPart();
	if (serviceInstances.containsKey(name)) throw new DuplicatedNameException("ServiceInstance "+name);
	serviceInstances.put(name, serviceInstance);
    }

    public void addProcessing(Processing processing) throws DuplicatedNameException {
	String name = processing.getName().getLocalPart();
	if (processings.containsKey(name)) throw new DuplicatedNameException("Processing "+name);
	processings.put(name, processing);
    }

    public void addServerProcessing(ServerProcessing serverProcessing) throws DuplicatedNameException {
	String name = serverProcessing.getName().getLocalPart();
	if (serverProcessings.containsKey(name)) throw new DuplicatedNameException("ServerProcessing "+name);
	serverProcessings.put(name, serverProcessing);
    }

    public void addClientProcessing(ClientProcessing clientProcessing) throws DuplicatedNameException {
	String name = clientProcessing.getName().getLocalPart();
	if (clientProcessings.containsKey(name)) throw new DuplicatedNameException("ClientProcessing "+name);
	clientProcessings.put(name, clientProcessing);
    }

    public void addTransport(Transport transport) throws DuplicatedNameException {
	String name = transport.getName().getLocalPart();
	if (transports.containsKey(name)) throw new DuplicatedNameException("Transport "+name);
	transports.put(name, transport);
    }

    public void addTypeMapping(TypeMapping typeMapping) throws DuplicatedNameException {
	String name = typeMapping.getName().getLocalPart();
	if (typeMappings.containsKey(name)) throw new DuplicatedNameException("TypeMapping "+name);
	typeMappings.put(name, typeMapping);
    }

    /**
     * Resolves a QName to the stored part, or returns null when the namespace differs, the
     * reference is not exported, or no registry holds the local name.
     */
    public Object getObjectByGivenQName(QName qname, boolean isReference) {
	String name = qname.getLocalPart();
	// Only names in this descriptor's own target namespace can resolve, and that comparison
	// requires targetNamespace to be non-null.
	if (targetNamespace.equals(qname.getNamespaceURI())) {
	    // A direct lookup (isReference false) sees every part. A reference resolves only when some
	    // export lists exactly this QName. The inner isReference test is always true when reached.
	    if (!isReference || (isReference && exports(qname))) {
		// Lookups run in a fixed order and the first hit wins. If an interceptor and a transport
		// are both named "x", the interceptor is returned.
		if (interceptors.containsKey(name)) return interceptors.get(name);
		if (serializations.containsKey(name)) return serializations.get(name);
		if (faultSerializations.containsKey(name)) return faultSerializations.get(name);
		if (processings.containsKey(name)) return processings.get(name);
		if (serverProcessings.containsKey(name)) return serverProcessings.get(name);
		if (clientProcessings.containsKey(name)) return clientProcessings.get(name);
		if (services.containsKey(name)) return services.get(name);
		if (headerProcessors.containsKey(name)) return headerProcessors.get(name);
		if (transports.containsKey(name)) return transports.get(name);
		if (modules.containsKey(name)) return modules.get(name);
		if (serviceInstances.containsKey(name)) return serviceInstances.get(name);
		if (serviceMediators.containsKey(name)) return serviceMediators.get(name);
		if (callMediators.containsKey(name)) return callMediators.get(name);
		if (typeMappings.containsKey(name)) return typeMappings.get(name);
	    }
	}
	return null;
    }

    // can be name exported ?
    protected boolean exports(QName name) {
	Iterator exportIterator = exports.iterator();
	while (exportIterator.hasNext()) {
	    // Relies on every export being an ExportImpl. Any other implementation added through
	    // addExport(Export) makes this cast throw ClassCastException.
	    ExportImpl oneExport = (ExportImpl)exportIterator.next();
	    // Entries that are not NamedPart are skipped, so only named entries can make a name
	    // exportable.
	    Iterator namedPartIterator = oneExport.getWholeMess().iterator();
	    while(namedPartIterator.hasNext()) {
		Object namedPart = namedPartIterator.next();
		if (namedPart instanceof NamedPart) {
		    // Uses QName equality, so {urn:a}x and {urn:b}x do not match each other.
		    if (((NamedPart)namedPart).getName().equals(name)) return true;
		}
	    }
	}
	return false;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to that map are visible
     * here.
     */
    public void setNamespaces(HashMap namespaces) {
	this.namespaces = namespaces;
    }

    public HashMap getNamespaces() {
	return this.namespaces;
    }

    public int getLastGeneratedXmlnsIndex() {
	return this.lastGeneratedXmlnsIndex;
    }

    public void setLastGeneratedXmlnsIndex(int lastGeneratedXmlnsIndex) {
	this.lastGeneratedXmlnsIndex = lastGeneratedXmlnsIndex;
    }

    public void setSchemaLocation(QName schemaLocation) {
	this.schemaLocation = schemaLocation;
    }

    public QName getSchemaLocation() {
	return schemaLocation;
    }

    public String getDefaultXmlns() {
	return defaultXmlns;
    }

    public void setDefaultXmlns(String defaultXmlns) {
	this.defaultXmlns = defaultXmlns;
    }

    /**
     * Clearing this flag makes every following setLocation call throw IllegalStateException until
     * the flag is set back to true.
     */
    public void setCanSetLocation(boolean canSetLocation) {
	this.canSetLocation = canSetLocation;
    }
    
}
