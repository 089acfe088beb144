/*
 * Generates output from a WSDL definition by passing each service, port, operation and schema
 * construct to an ordered chain of backends. Backends are registered directly or loaded by a
 * configured name; process() copies them into an array, groups them by the phases each one
 * declares, and visits services, else bindings, else port types, in phase "init". Each public
 * process* method sets the current item in the shared WSDLCompilerData, asks the backends for its
 * phase in order, then puts the previous item back. The parsed schema, the serialization id and
 * the service, port, port-type and protocol filters are instance state that lasts through a run.
 */
package com.garnetor.wasp.tools.wsdlc;

import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.wasp.tools.common.DDTypeMappingContext;
import com.garnetor.wsdl.util.XmlUtil;
import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.admin.PackageRepositoryImpl;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.wsdlc.WSDLCompilerException;
import org.garnetor.wasp.tools.wsdlc.backend.BackendConfig;
import org.garnetor.wasp.tools.wsdlc.backend.VariableStack;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompiler;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerBackend;
import org.garnetor.wasp.tools.wsdlc.backend.WSDLCompilerData;
import org.garnetor.wasp.wsdl.SOAPMethodInfo;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaParser;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;

public class WSDLCompilerImpl implements WSDLCompiler {

	/**
	 * Registration order, which sets the call order within each phase. It is copied into backends
	 * only when process() starts, so changes made during a run do not alter that run's phase map.
	 */
	ArrayList backendsArrayList = new ArrayList();

	WSDLCompilerBackend[] backends;

	Map options;

	int verbose = 0;

	Definition processedWSDL;

    Schema			schemas;

    SchemaParser	parser;

	Endpoint wsdlurl;

	boolean startWithPortTypes;

	boolean nothingGenerated = true;

	/**
	 * Keyed by backend class, so getBackend returns the instance registered last for a class,
	 * while every instance stays in backendsArrayList.
	 */
	Map backendsMap = new HashMap();

	CompilerIO compilerIO;

	int processingMode = MODE_FROM_SERVICE;

	Processing processing;

	boolean generatingAllTypes;

	String ifacesPackage;

	String typesPackage;

	int typesGeneratingMode = MODE_TYPES_AS_STRUCTURES;

	boolean generatingLiteralAsDOM;

	QName serviceToBeGenerated;

	String portToBeGenerated;

	QName portTypeToBeGenerated;

	boolean beautifyingOutputStructures;

	int protocol = PROTOCOL_SOAP11;
	
	/**
	 * Phase name to the list of backends that declared it, in registration order; rebuilt at the
	 * start of every process() call.
	 */
	Map phaseToBackendsMap = new HashMap();

	SerializationRepository serializationRepository;
	PackageRepositoryImpl packageRepository;
	/**
	 * Begins as the package repository's default id; processService swaps in a fresh clone of the
	 * default for each service while DD processing is set.
	 */
	String processingSerializationId = null;
	
	/**
	 * Schema namespace to location map, fetched at most once per run by getParsedSchemas and
	 * cleared by process().
	 */
	Map schemaNamespaceToLocation;

	/**
	 * Both repositories come from the Context registry, so they must be registered before the
	 * compiler is built.
	 */
	public WSDLCompilerImpl() {
		serializationRepository = (SerializationRepository) Context.getInstance("org.garnetor.wasp.serialization.SerializationRepository");
		packageRepository = (PackageRepositoryImpl) Context.getInstance("org.ixretia.wasp.admin.PackageRepository");
		processingSerializationId = packageRepository.getDefaultSerializationID();
	}

	public void addBackend(WSDLCompilerBackend backend) {
		backendsArrayList.add(backend);
		backendsMap.put(backend.getClass(), backend);
	}

	/**
	 * pos follows List.add(int, Object), so a value below zero or above the current count throws
	 * IndexOutOfBoundsException.
	 */
	public void insertBackend(int pos, WSDLCompilerBackend backend) {
		backendsArrayList.add(pos, backend);
		backendsMap.put(backend.getClass(), backend);
	}

	public void removeBackend(WSDLCompilerBackend backend) {
		backendsArrayList.remove(backend);
		backendsMap.remove(backend.getClass());
	}
	public WSDLCompilerBackend getBackend(Class cls){
		return (WSDLCompilerBackend)backendsMap.get(cls);
	}
	public void setDefinition(Definition wsdl) {
		this.processedWSDL = wsdl;
	}

	public Definition getDefinition() {
		return processedWSDL;
	}

	public void setEndpoint(Endpoint endpoint) {
		this.wsdlurl = endpoint;
	}

	public Endpoint getEndpoint() {
		return this.wsdlurl;
	}

	public void setCompilerIO(CompilerIO compilerIO) {
		this.compilerIO = compilerIO;
	}

	public CompilerIO getCompilerIO() {
		return compilerIO;
	}

	/**
	 * Clears every registered backend, then takes the first configured "backend" entry whose name
	 * equals the argument exactly and creates each handler class with its no-argument constructor,
	 * in the listed order. Any failure, including an unknown name, comes out as
	 * RuntimeWrappedException; the lists have already been cleared by then.
	 */
	public void setOutputBackends(String outputBackends) {
		backendsArrayList.clear();
		backendsMap.clear();
		try {
			Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
			Configurable[] backends = conf.getTopEntries("backend");
			int i;
			for (i = 0; i < backends.length; i++) {
				BackendConfig cfg = (BackendConfig) backends[i].narrow(BackendConfig.class);
				if (outputBackends.equals(cfg.getName())) {
					verbosePrint(9, "name : " + cfg.getName());
					String[] handlers = cfg.getHandlers();
					for (int j = 0; j < handlers.length; j++) {
						verbosePrint(9, "Adding handler : " + handlers[j]);
						addBackend((WSDLCompilerBackend) Class.forName(handlers[j]).newInstance());
					}
					break;
				}
			}
			// The loop index outlives the loop: break leaves it below backends.length, so equality
			// means no entry matched.
			if( i == backends.length )
				throw new IllegalArgumentException("Unknown backends named '" + outputBackends + "'");
		} catch (Exception e) {
			throw new RuntimeWrappedException(e);
		}
	}

	public void setVerbosityLevel(int verbose) {
		this.verbose = verbose;
	}

	public int getVerbosityLevel() {
		return this.verbose;
	}

	public void setMode(int mode) {
		processingMode = mode;
	}

	public int getMode() {
		return processingMode;
	}

	public void setDDProcessing(Processing processing) {
		this.processing = processing;
	}

	public Processing getDDProcessing() {
		return processing;
	}

	public void setGeneratingAllTypes(boolean genPars) {
		generatingAllTypes = genPars;
	}

	public boolean isGeneratingAllTypes() {
		return generatingAllTypes;
	}

	public void setIfacesPackage(String packageName) {
		ifacesPackage = packageName;
	}

	public String getIfacesPackage() {
		return ifacesPackage;
	}

	public void setTypesPackage(String packageName) {
		this.typesPackage = packageName;
	}

	public String getTypesPackage() {
		return this.typesPackage;
	}

	public void setTypesGeneratingMode(int mode) {
		typesGeneratingMode = mode;
	}

	public int getTypesGeneratingMode() {
		return typesGeneratingMode;
	}

	public void setGeneratingLiteralAsDOM(boolean generateLiteralAsDOM) {
		generatingLiteralAsDOM = generateLiteralAsDOM;
	}

	public boolean getGeneratingLiteralAsDOM() {
		return generatingLiteralAsDOM;
	}

	public void setGeneratedService(QName serviceQName){
		this.serviceToBeGenerated = serviceQName;
	}

	public void setGeneratedPort(String port) {
		this.portToBeGenerated = port;
	}

	public void setGeneratedPortType(QName portType) {
		this.portTypeToBeGenerated = portType;
	}

	public TypeMapping getTypeMapping() {
		throw new UnsupportedOperationException("todo");
	}

	/**
	 * Runs with the values given to the setters and an empty options map.
	 */
	public void process() throws WSDLCompilerException {
		process(processedWSDL, new HashMap(7), wsdlurl, compilerIO);
	}

	/**
	 * Resets the per-run state before any backend runs: nothingGenerated, the backend snapshot,
	 * the phase map, and the cached schema and location map, so the next getParsedSchemas call
	 * parses this wsdl.
	 */
	public void process(Definition wsdl, Map options, Endpoint url, CompilerIO io) throws WSDLCompilerException {
		nothingGenerated = true;
		
		backends = new WSDLCompilerBackend[backendsArrayList.size()];
		backends = (WSDLCompilerBackend[]) backendsArrayList.toArray(backends);
		this.options = options;
		this.wsdlurl = url;
		createPhaseToBackendsMap();
		this.processedWSDL = wsdl;
		this.schemas = null;
		this.schemaNamespaceToLocation = null;
		this.compilerIO = io;
		
		// The scope opened here is left in the finally block, even when init or processing throws.
		WSDLCompilerData data = new WSDLCompilerData();
		data.variables = new VariableStack();
		data.compilerIO = compilerIO;
		data.variables.enter();
		
		try {
			// Every backend is initialised, in list order, before any service is visited, and
			// receives this compiler and the shared data.
			for (int i = 0; i < backends.length; i++)
				backends[i].init(options, this, data);

			try {
				SOAPServiceInfo[] services = SOAPServiceInfoCache.getServices(wsdl);
				// Services take priority; bindings are used only when the WSDL has no services,
				// and port types only when there are no bindings either. The boolean results of
				// processService and processPort are not used here.
				if( services.length > 0 ){
					for (int i = 0; i < services.length; i++) {
						if (shouldProcessService(services[i])) {
							processService("init", services[i], data);
						} 
					}
				}
				else{
					SOAPPortInfo[] ports = SOAPServiceInfoCache.getBindings(wsdl);
					if( ports.length > 0 ){
						for (int i = 0; i < ports.length; i++)
							if (shouldProcessPort(ports[i])) 
								processPort("init", ports[i], data);
					}
					else{
						ports = SOAPServiceInfoCache.getPortTypes(wsdl);
						if( ports.length > 0 ){
							for (int i = 0; i < ports.length; i++) {
								if (shouldProcessPort(ports[i])) {
									processPort("init", ports[i], data);
								}
							}
						}
					}
				}
			} catch (WSDLCompilerException e) {
				// Passed on unchanged so it is not wrapped twice; any other exception is wrapped
				// in WSDLCompilerException.
				throw e;
			} catch (Exception e){
				throw new WSDLCompilerException(e);
			}
		}
		finally {
			data.variables.leave();
		}
	}

	/**
	 * Returns true when any backend answered OK or OK_CALL_NEXT. OK ends the chain, OK_CALL_NEXT
	 * moves on to the next backend, and any other state simply moves on. data.service holds this
	 * service only during the call and is then restored for the enclosing caller.
	 */
	public boolean processService(String phase, SOAPServiceInfo service, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(phase + " : service " + service.getServiceQName());
		SOAPServiceInfo old = data.service;
		data.service = service;
		service.getPortInfos();
		
		// With DD processing set, each service gets its own clone of the default serialization id
		// with every DD schema location registered, resolved against the current directory.
		// getSerializationId therefore changes from one service to the next.
		if (processing != null) {
			processingSerializationId = serializationRepository.cloneSerializationID(packageRepository.getDefaultSerializationID());
			List schemas = processing.getSchemas();
			for (Iterator i = schemas.iterator(); i.hasNext();) {
				org.ixretia.wasp.dd.Schema schema = (org.ixretia.wasp.dd.Schema) i.next();
				try {
					Endpoint schemaLoc = new Endpoint(new Endpoint("file:."), schema.getSchemaLocation());
					serializationRepository.setSchemaLocation(processingSerializationId, schema.getNamespaceURI(), schemaLoc.toExternalForm());
				} catch (MalformedURLException e) {
					throw new WSDLCompilerException(e);
				}
			}
			serializationRepository.getNamespaceLocationMap(processingSerializationId, null);
		}

		boolean ret = false;
		// A phase that no backend declared gives null here, and the method returns false without
		// calling any backend.
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				WSDLCompilerBackend.ProcessingState r = b.processService(phase, service, data);
				if (r == WSDLCompilerBackend.ProcessingState.OK) {
					ret = true; break;
				}
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT)
					ret = true;
			}
		}
		data.service = old;
		verboseLeave();
		return ret;
	}
	/**
	 * The filter is checked again so that ports reached through any caller are filtered too. A
	 * filtered-out port counts as handled: it returns true, calls no backend and leaves data.port
	 * unchanged.
	 */
	public boolean processPort(String phase, SOAPPortInfo port, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(phase + " : port " + port.getPortTypeQName());
		
		if( !shouldProcessPort(port)) {
			verboseLeave();
			return true;
		}

		boolean ret = false;
		SOAPPortInfo old = data.port;
		data.port = port;
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				WSDLCompilerBackend.ProcessingState r = b.processPort(phase, port, data);
				if (r == WSDLCompilerBackend.ProcessingState.OK) { ret = true; break; }
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT) ret = true;
			}
		}
		data.port = old;
		verboseLeave();
		return ret;
	}

	/**
	 * Visits every parsed schema type and then every element of each namespace in phase
	 * "java-type", inside a new variable scope in which java-type-name is defined as null.
	 * Constructs named in ignoredNamespaces are skipped, and the backends' results are not used.
	 */
	public void generateAllTypes(SOAPPortInfo port, WSDLCompilerData data) throws WSDLCompilerException {
		try{
			Schema schema = getParsedSchemas();

			data.variables.enter();
			try {
			data.variables.defineVariable("java-type-name", null);

			for (Iterator namespaceI = schema.getNamespaces().iterator(); namespaceI.hasNext();) {
				String namespaceURI = (String) namespaceI.next();
				for (Iterator typesI = schema.getTypes(namespaceURI); typesI.hasNext();) {
					Type type = (Type) typesI.next();
					// The test uses the namespace of the type's own name, not the namespace being
					// iterated.
					if( ignoredNamespaces.contains(type.getName().getNamespaceURI()) )
						continue;
					processType("java-type", type, data);
				}
				for (Iterator elementsI = schema.getElements(namespaceURI); elementsI.hasNext();) {
					Member element = (Member) elementsI.next();
					if( ignoredNamespaces.contains(element.getName().getNamespaceURI()) )
						continue;
					processElement("java-type", element, data);
				}
			}
			} finally {
				data.variables.leave();
			}
		}
		catch (SchemaException e) {
			throw new WSDLCompilerException(e);
		}
	}

	/**
	 * Builds a type mapping context for each operation from its request message encoding URI: a DD
	 * context when DD processing is set, otherwise a "java" context from the serialization
	 * repository. The schema step reads data.port, so this must run inside processPort.
	 */
	public boolean processOperation(String phase, SOAPMethodInfo method, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(phase + " : operation " + method.operationName);
		SOAPMethodInfo old = data.operation;
		data.operation = method;
		if( processing != null ){
			data.typeContext = new DDTypeMappingContext(processing, getSerializationId(), method.requestMessageEncodingURI);
		}
		else{
			data.typeContext =
			serializationRepository.createTypeMappingContext(getSerializationId(), method.requestMessageEncodingURI,
					"java");
		}
		try {
			data.port.prepareSchema(getSerializationId(), method.requestMessageEncodingURI);
			// Replaces the cached schemas field with this port's schema for the encoding, so
			// getType, getElement and getParsedSchemas read it until the next operation or run.
			schemas = data.port.getSchema(getSerializationId(), method.requestMessageEncodingURI);
			data.typeContext.setSchema(schemas, false);
		} catch (SchemaException e) {
			throw new WSDLCompilerException(e);
		}
		
		boolean ret = false;
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				WSDLCompilerBackend.ProcessingState r = b.processOperation(phase, method, data);
				if (r == WSDLCompilerBackend.ProcessingState.OK) { ret = true; break; }
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT) ret = true;
			}
		}
		data.operation = old;
		verboseLeave();
		return ret;
	}

	/**
	 * Trace output starts at verbosity 3. At 7 each backend call is logged as "ok", "ok_call", or
	 * "call" for any other state.
	 */
	public boolean processType(String phase, Type type, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(3, phase + " : type " + type);
		Type old = data.type;
		data.type = type;
		boolean ret = false;
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				verbosePrint(7, "Calling backend " + b.getClass());
				WSDLCompilerBackend.ProcessingState r = b.processType(phase, type, data);
				verbosePrint(7, "... " + (r == WSDLCompilerBackend.ProcessingState.OK ? "ok" : r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT ? "ok_call"
						: "call"));
				if (r == WSDLCompilerBackend.ProcessingState.OK) { ret = true; break; }
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT) ret = true;
			}
		}
		data.type = old;
		verboseLeave(3);
		return ret;
	}
	/**
	 * Same dispatch as processType, with data.element holding the member during the call.
	 */
	public boolean processElement(String phase, Member member, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(3, phase + " : member " + member);
		Member old = data.element;
		data.element = member;
		boolean ret = false;
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				WSDLCompilerBackend.ProcessingState r = b.processElement(phase, member, data);
				if (r == WSDLCompilerBackend.ProcessingState.OK) { ret = true; break; }
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT) ret = true;
			}
		}
		data.element = old;
		verboseLeave(3);
		return ret;
	}
	/**
	 * Same dispatch as processType, with data.attribute holding the attribute during the call.
	 */
	public boolean processAttribute(String phase, Attribute attribute, WSDLCompilerData data) throws WSDLCompilerException {
		verboseEnter(3, phase + " : attribute " + attribute);
		Attribute old = data.attribute;
		data.attribute = attribute;
		boolean ret = false;
		List l = (List) phaseToBackendsMap.get(phase);
		if( l != null ){
			for( Iterator i = l.iterator(); i.hasNext();){
				WSDLCompilerBackend b = (WSDLCompilerBackend)i.next();
				WSDLCompilerBackend.ProcessingState r = b.processAttribute(phase, attribute, data);
				if (r == WSDLCompilerBackend.ProcessingState.OK) { ret = true; break; }
				else if (r == WSDLCompilerBackend.ProcessingState.OK_CALL_NEXT) ret = true;
			}
		}
		data.attribute = old;
		verboseLeave(3);
		return ret;
	}

	/**
	 * Type is tested before Member and Attribute, so a construct that is more than one of these
	 * goes to processType.
	 */
	public boolean processConstruct(String phase, SchemaConstruct construct, WSDLCompilerData data) throws WSDLCompilerException {
		if (construct instanceof Type)
			return processType(phase, (Type) construct, data);
		if (construct instanceof Member)
			return processElement(phase, (Member) construct, data);
		if (construct instanceof Attribute)
			return processAttribute(phase, (Attribute) construct, data);
		throw new WSDLCompilerException("don't know how to process construct " + construct);
	}

	/**
	 * Two spaces are added for each enter that printed and removed for each leave that printed.
	 */
	String offset = "";

	/**
	 * Prints at any verbosity above zero, whatever the level.
	 */
	public void verbosePrint(String w) {
		if (verbose > 0)
			System.err.println(offset + w);
	}

	public void verboseEnter(String what) {
		if (verbose > 0) {
			System.err.println(offset + what + " {");
			offset = offset + "  ";
		}
	}

	/**
	 * Must follow a verboseEnter that printed under the same test; on an empty offset,
	 * substring(2) throws StringIndexOutOfBoundsException.
	 */
	public void verboseLeave() {
		if (verbose > 0) {
			offset = offset.substring(2);
			System.err.println(offset + "}");
		}
	}
	/**
	 * Prints when level is at most verbose; with verbose 5, a level 3 message prints and a level 7
	 * message does not.
	 */
	public void verbosePrint(int level, String w) {
		if (level <= verbose)
			System.err.println(offset + w);
	}

	public void verboseEnter(int level, String what) {
		if( level <= verbose ){
			System.err.println( offset + what + " {" );
			offset = offset + "  ";
		}
	}


	/**
	 * The level must match the one given to verboseEnter so the indent stays balanced.
	 */
	public void verboseLeave(int level) {
		if( level <= verbose ){
			offset = offset.substring(2);
			System.err.println( offset + "}");
		}
	}
	public void setStartWithPortTypes(boolean startWithPortTypes) {
		this.startWithPortTypes = startWithPortTypes;
	}

	public boolean getStartWithPortTypes() {
		return startWithPortTypes;
	}

	/**
	 * Once operations have run, schemas holds the latest operation's port schema rather than the
	 * whole-WSDL parse.
	 */
	public Type getType(QName typeName) throws SchemaException {
        getParsedSchemas();
		return XMLSchemaUtil.getSchemaType(schemas, typeName);
	}

	public Member getElement(QName elementName) throws SchemaException {
        getParsedSchemas();
		return XMLSchemaUtil.getSchemaElement(schemas, elementName);
	}

	public boolean isNothingGenerated() {
		return nothingGenerated;
	}

	public void setNothingGenerated(boolean genMapping) {
		this.nothingGenerated = genMapping;
	}
    /**
     * Lazy parsing for schemas
     * @throws SchemaException
     */
    public Schema getParsedSchemas() throws SchemaException{
        // The schema is parsed once and cached until process() clears it for a new run. Returns
        // null while no WSDL is set. The namespace-to-location map is also fetched only once per
        // run, from the serialization id current at that moment.
        if (schemas == null) {
            if( processedWSDL != null ){
            	if(schemaNamespaceToLocation == null)
            		schemaNamespaceToLocation = getSchemaNamespaceToLocationMapping();
            	schemas = XMLSchemaUtil.parseTypes(processedWSDL,schemaNamespaceToLocation, true);
            }
        }
        return schemas;
    }	
	/**
	 * Reads the map for whichever serialization id is current when first called, which under DD
	 * processing is the current service's clone.
	 */
	private Map getSchemaNamespaceToLocationMapping(){
		return serializationRepository.getNamespaceLocationMap(processingSerializationId, null);
	}
	/**
	 * Names in configuration order; each one is a valid argument to setOutputBackends.
	 */
	public String[] getAvailableBackends() {
		try {
			Configurator conf = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
			Configurable[] backends = conf.getTopEntries("backend");
			String[] ret = new String[backends.length];
			for (int i = 0; i < backends.length; i++) {
				BackendConfig cfg = (BackendConfig) backends[i].narrow(BackendConfig.class);
				ret[i] = cfg.getName();
			}
			return ret;
		} catch (Exception e) {
			throw new RuntimeWrappedException(e);
		}
	}
	public boolean isBeautifyingOutputStructures() {
		return beautifyingOutputStructures;
	}
	public void setBeautifyingOutputStructures(boolean beautify) {
		beautifyingOutputStructures = beautify;
	}	
	
	/**
	 * Example: backend A declares {"init", "java-type"} and B declares {"java-type"}, giving init
	 * → [A] and java-type → [A, B]. A phase listed twice by one backend adds that backend twice.
	 */
	private void createPhaseToBackendsMap(){
		phaseToBackendsMap.clear();
		for(int i = 0; i < backends.length; i++){
			String [] recognizedPhases = backends[i].getRecognizedPhases();
			for( int j = 0; j < recognizedPhases.length; j++){
				List b = (List)phaseToBackendsMap.get(recognizedPhases[j]);
				if( b == null ){
					b = new ArrayList();
					phaseToBackendsMap.put(recognizedPhases[j], b);
				}
				b.add(backends[i]);
			}
		}
	}
	
	/**
	 * A null service filter lets every service through.
	 */
	private boolean shouldProcessService(SOAPServiceInfo service){
		return (this.serviceToBeGenerated == null || 
					this.serviceToBeGenerated.equals(service.getServiceQName()));
	}
	
	/**
	 * Both filters must pass: the port name is compared as a string, the port type as a QName. For
	 * SOAP 1.1 a SOAP 1.2 binding is rejected, and for SOAP 1.2 a SOAP 1.1 binding; any other
	 * binding QName, including null, and any other protocol value pass.
	 */
	private boolean shouldProcessPort(SOAPPortInfo portInfo){
		if ( (this.portToBeGenerated != null) &&  
			 (!this.portToBeGenerated.equals(portInfo.getPortName())) )
			return false;
		if( (this.portTypeToBeGenerated != null) &&
			 (!this.portTypeToBeGenerated.equals(portInfo.getPortTypeQName()))) 
			 return false;
		
			QName bindingQName = portInfo.getBindingExtensibilityElementQName();
			switch(protocol){
			case PROTOCOL_SOAP11:
				if (XmlUtil.SOAP12_BINDING_QNAME.equals(bindingQName)){
					return false;
				}
				break;		
			case PROTOCOL_SOAP12:
				if (XmlUtil.SOAPBINDING_QNAME.equals(bindingQName)){
					return false;
				}
				break;		
			default:
				break;
			}
		
		return true;
	}
	public String getSerializationId(){
		return this.processingSerializationId;
	}
	
	public void setProtocol(int protocol){
		this.protocol = protocol;
	}
	public int getProtocol(){
		return this.protocol;
	}
	
	/**
	 * Schema, schema-instance, SOAP, WSDL, binding, XML and tool-specific namespaces;
	 * generateAllTypes skips types and elements whose names lie in any of them.
	 */
	private static Set ignoredNamespaces = new HashSet(47);
	static {
		ignoredNamespaces.add("http://www.w3.org/1999/XMLSchema");
		ignoredNamespaces.add("http://www.w3.org/2000/10/XMLSchema");
		ignoredNamespaces.add("http://www.w3.org/2001/XMLSchema");
		ignoredNamespaces.add("http://www.w3.org/1999/XMLSchema-instance");
		ignoredNamespaces.add("http://www.w3.org/2000/10/XMLSchema-instance");
		ignoredNamespaces.add("http://www.w3.org/2001/XMLSchema-instance");
		
		ignoredNamespaces.add("http://schemas.xmlsoap.org/soap/envelope/");
		ignoredNamespaces.add("http://schemas.xmlsoap.org/soap/encoding/");
		ignoredNamespaces.add("http://www.w3.org/2002/06/soap-envelope");
		ignoredNamespaces.add("http://www.w3.org/2002/06/soap-encoding");
		ignoredNamespaces.add("http://www.w3.org/2002/06/soap-rpc");
		
		ignoredNamespaces.add("http://schemas.xmlsoap.org/wsdl/");
		ignoredNamespaces.add("http://schemas.xmlsoap.org/wsdl/soap/");
		ignoredNamespaces.add("http://schemas.xmlsoap.org/wsdl/http/");
		ignoredNamespaces.add("http://schemas.xmlsoap.org/wsdl/mime/");

		ignoredNamespaces.add("http://ixretia.com/mapping/");
		ignoredNamespaces.add("http://www.w3.org/XML/1998/namespace");
		ignoredNamespaces.add("http://schemas.xmlsoap.org/soap/http");
		ignoredNamespaces.add("http://garnetor.com/package/");
		
		ignoredNamespaces.add("http://garnetor.com/interface");
		ignoredNamespaces.add("http://garnetor.com/containers");
		ignoredNamespaces.add("http://garnetor.com/security"); 
	}
}
