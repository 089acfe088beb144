package org.garnetor.wasp.tools.wsdlc;

import javax.wsdl.Definition;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.wasp.tools.CompilerIO;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * Front-end contract of the WSDL compiler. The backend WSDLCompiler extends it with backend
 * management and the processXXX dispatch, so every setting here is also visible to backends.
 */
public interface WSDLCompiler {

    /**
     * Set the WSDL definition to be compiled.
     */
    void setDefinition(Definition definition);

    /**
     * Get the WSDL definition to be compiled.
     */
    Definition getDefinition();

    /**
     * Set input for wsdl compiler - one of definition, service,
     * or other which could be WSDL-mapped. If service/requester WSDL
     * is used, more endpoints can be generated (beans/processors).
     */
    void setEndpoint(Endpoint endpoint);

    /**
     * Get input for wsdl compiler - one of definition, service,
     * or other which could be WSDL-mapped. If service/requester WSDL
     * is used, more endpoints can be generated (beans/processors).
     */
    Endpoint getEndpoint();

    /**
     * Setter for CompilerIO - object describing which and how files
     * should be generated.
     */
    void setCompilerIO(CompilerIO compilerIO);

    /**
     * Getter for CompilerIO
     */
    CompilerIO getCompilerIO();

    /**
     * Which backends should be loaded to handle this input WSDL. Format is following:
     * "OPTIONS.handler1|handler2.OPTIONS.hander3"
     * Options are deifned in context under key of handler. Handlers are mechanism,
     * which is responsible for functionality of WSDL compiler, usually generating java
     * code.
     */
    void setOutputBackends(String backendDescription);

    /**
     * List of current backend names
     */
    String[] getAvailableBackends();

    /**
     * When compiler set in some verbosity mode, it prints verbose messages
     * as necessary according to set verbosity. 0 is not verbose at all, bigger
     * is more verbose. Compiler can set more levels.
     */
    void setVerbosityLevel(int verbosity);

    /**
     * When compiler set in some verbosity mode, it prints verbose messages
     * as necessary according to set verbosity. 0 is not verbose at all, bigger
     * is more verbose. Compiler can set more levels.
     */
    int getVerbosityLevel();

    /**
     * Mode of required WSDL processing (0-2)
     */
    void setMode(int mode);

    /**
     * Mode of required WSDL processing (0-2)
     */
    int getMode();

    /**
     * Set context to be used for loading deployment descriptor. Here are
     * mapping services, configuration and so on.
     */
    void setDDProcessing(Processing ddProcessing);

    /**
     * Get context being used for loading deployment descriptor. Here are
     * mapping services, configuration and so on.
     */
    Processing getDDProcessing();

    /**
     * If set, all types are fully generated. Should be set for
     * all services that have port proxies in them. But one shouldn't
     * use it, since if beans are generated here, they are not generated
     * in other service where they may be critical for successful compilation (where
     * this flag means that other service client also generates types specified
     * in this service proxy). Anyway, can be used for debugging.
     */
    void setGeneratingAllTypes(boolean generateAllTypes);

    /**
     * If set, all types are fully generated. Should be set for
     * all services that have port proxies in them
     */
    boolean isGeneratingAllTypes();
    /**
     * Set package wrappers of interfaces are generated to.
     */
    void setIfacesPackage(String ifacesPackage);

    /**
     * Get package wrappers of interfaces are generated to.
     */
    String getIfacesPackage();

    /**
     * Set package where all types from target namespace are generated.
     * This is like general bean package, but it's shared also with
     * types from imported namespaces.
     */
    void setTypesPackage(String typesPackage);

    /**
     * Get package where all types from target namespace are generated.
     * This is like general bean package, but it's shared also with
     * types from imported namespaces.
     */
    String getTypesPackage();

    /**
     * How the target namespace/application using specified WSDL  wants the generator to
     * generate types. Constants are MODE_TYPES_AS_XXXX:
     * <ul>
     * <li>MODE_TYPES_AS_STRUCTURES - types are generated as structures
     * <li>MODE_TYPES_AS_INTERFACES - types are generated as Java beans with interfaces for them
     * <li>MODE_TYPES_AS_JAVABEANS - types are generated as Java beans, no interface is present
     * </ul>
     */
    void setTypesGeneratingMode(int typesGeneratingMode);

    /**
     * How the target namespace/application using specified WSDL  wants the generator to
     * generate types. Constants are MODE_TYPES_AS_XXXX:
     * <ul>
     * <li>MODE_TYPES_AS_STRUCTURES - types are generated as structures
     * <li>MODE_TYPES_AS_INTERFACES - types are generated as Java beans with interfaces for them
     * <li>MODE_TYPES_AS_JAVABEANS - types are generated as Java beans, no interface is present
     * </ul>
     */
    int getTypesGeneratingMode();

    /**
     * Should xsd:any elements be generated as classes implementing
     * literal interface, or should be mapped to DOM.
     */
    void setGeneratingLiteralAsDOM(boolean generatingLiteralAsDOM);

    /**
     * Should xsd:any elements be generated as classes implementing
     * literal interface, or should be mapped to DOM.
     */
    boolean getGeneratingLiteralAsDOM();

    /**
     * Set wsdl:service/wsdl:port element names/namespaces to be generated. In
     * future version, there is no more controll directly, like
     * setGeneratedPortType, there design of JAXRPC forces that in name.
     * Anyway, compiler now should generate wsdl:port to, but since names are now
     * forced by JAXRPC, it is up the implemented generator to generate
     * this port or other port for the same portType.
     */
    void setGeneratedService(QName generatedService);

    /**
     * Set wsdl:service/wsdl:port element names/namespaces to be generated. In
     * future version, there is no more controll directly, like
     * setGeneratedPortType, there design of JAXRPC forces that in name.
     * Anyway, compiler now should generate wsdl:port to, but since names are now
     * forced by JAXRPC, it is up the implemented generator to generate
     * this port or other port for the same portType.
     */
    void setGeneratedPort(String port);

    /**
     * Set wsdl:portType element names/namespaces to be generated. By default, wsdlc
     * generates portTypes for all services. With this option, only portType with
     * given name should be generated.
     */
    void setGeneratedPortType(QName generatedPortType);

    /**
     * If set to true, generating swith X is switched on, so that
     * the output structure is beautified - important, items,
     * methods and so on are delivered as first elements, from there
     * smaller structures are below in the order that structures from
     * not-important items have their names. Name are then delivered mostly
     * so that their types are again in the structure, so user can see
     * at glance the structure of the methods exchanged here. So
     * this structure should look as good as Java code generated by wsdlc.
     * Makeing this string is maybe the most complicated step for wsdlc
     * (much more complicated then genrating Java code itself) and requires
     * some heuristics (like list of all types in request and reply
     * before dumping structures themself).
     */
    boolean isBeautifyingOutputStructures();

    /**
     * If set to true, generating swith X is switched on, so that
     * the output structure is beautified - important, items,
     * methods and so on are delivered as first elements, from there
     * smaller structures are below in the order that structures from
     * not-important items have their names. Name are then delivered mostly
     * so that their types are again in the structure, so user can see
     * at glance the structure of the methods exchanged here. So
     * this structure should look as good as Java code generated by wsdlc.
     * Makeing this string is maybe the most complicated step for wsdlc
     * (much more complicated then genrating Java code itself) and requires
     * some heuristics (like list of all types in request and reply
     * before dumping structures themself).
     */
    void setBeautifyingOutputStructures(boolean beautifyingOutputStructures);

    /**
     * Before any helping type is generated, it can be stored to type mapping.
     * Compiler by default generates all types that are found in artifacts
     * it processes, or in services that are generated under it's artifacts.
     * Once compiler HAS to NOT generate type, type mapping here should be used.
     * This type mapping have same structure as type mapping of left compiler,
     * so whatever left compiler needs, it will find here too ;-)
     */
    TypeMapping getTypeMapping();

    /**
     * Compilation itself. Mode switches store, what kind of element compiler
     * tries to load - if it's wsdl, mode can be set into modes: wsdl:service,
     * wsdl:port, wsdl:portType and wsdl:binding. Compiler can do something
     * more useful then just generate web service stubs and proxies. It can
     * simply browse wsdl an checks, if all elements can be generated (external
     * types for example). If compiler, for exmple to generate portType, finds
     * out binding is not generatable, it throws exception and user will
     * find incompatible Binding in wsdl invoking -m of wsdlc to generate
     * binding (and there find, what's the problem).
     * Compilation is usually generating something (some classes), some other times
     * compilation just collect some data used to code generation (WASPHandler for example
     * just generates code by filling pre-defined templates with some data). Or
     * compilation engine can decide to store some or all data of this wsdl compilation.
     * If there was any error, WSDLCompilerException is thrown.
     */
    void process() throws WSDLCompilerException;

    /**
     * Reports whether the last compilation produced no output. Implementations or backends set it
     * through setNothingGenerated.
     */
    boolean isNothingGenerated();

    /**
     * Flag read by isNothingGenerated. It is writable from outside, so a backend can mark a run as
     * producing nothing.
     */
    void setNothingGenerated(boolean nothingGenerated);

    /**
     * Set protocol to be used by this WSDL (PROTOCOL_SOAP11 or PROTOCOL_SOAP12,
     * Soap11 by default).
     * @param protocol PROTOCOL_SOAP11 or PROTOCOL_SOAP12.
     */
    void setProtocol(int protocol);

    /**
     * Returns PROTOCOL_SOAP11 or PROTOCOL_SOAP12 as set by setProtocol.
     */
    int getProtocol();

    /**
     * The protocol values 0 and 1 coincide with MODE_FROM_* and MODE_TYPES_AS_* values, so an int
     * alone does not say which setting it belongs to. Pass each constant only to its own setter.
     */
    public final static int PROTOCOL_SOAP11 = 0;
    /**
     * Equals 1 here but 0x131 in Java2WSDL; convert between the two rather than copying the value.
     */
    public final static int PROTOCOL_SOAP12 = 1;

    // mode settings

    /**
     * Service is compiled by this compiler instance
     */
    final static int MODE_FROM_SERVICE = 0;
    /**
     * Binding is compiled by this compiler instance
     */
    final static int MODE_FROM_BINDING = 1;
    /**
     * Port type is compiled by this compiler instance
     */
    final static int MODE_FROM_PORTTYPE = 2;

    /**
     * Types generated to java
     */
    public final static int MODE_TYPES_AS_STRUCTURES = 0;

    /**
     * If types are generated (not re-used or denied), then the
     * structures are generated as Java beans, and interfaces
     * for them
     */
    public final static int MODE_TYPES_AS_INTERFACES = 1;
    /**
     * If types are generated (not re-used or denied), then the
     * structures are generated as Java beans. No interface is
     * present.
     */
    public final static int MODE_TYPES_AS_JAVABEANS = 2;
}
