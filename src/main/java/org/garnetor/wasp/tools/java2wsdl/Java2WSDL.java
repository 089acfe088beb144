package org.garnetor.wasp.tools.java2wsdl;

import java.util.Map;
import java.util.Set;

import javax.wsdl.Definition;

import org.garnetor.wasp.tools.CompilerIO;
import org.garnetor.wasp.tools.java2schema.Java2Schema;
import org.ixretia.wasp.dd.Processing;

/**
 * JAXRPC WSDL compiler.
 * <p/>
 * Generated schemas contain all neccessary <code>import</code> elements.
 * Output code is following JAXRPC rules.
 */
public interface Java2WSDL {
    /**
     * Values for setMode. Each constant group below sits in its own 0x10 block (0x100, 0x110,
     * 0x120, 0x130), so a value passed to the wrong setter never equals a constant of that
     * setter's group.
     */
    public static final int MODE_TO_SERVICE = 0x100;
    /**
     * Generates the binding only, not a whole definition.
     */
    public static final int MODE_TO_BINDING = 0x101;
    /**
     * Generates the portType only. With MODE_TO_BINDING and this mode, targetNamespace is taken
     * from the target directory.
     */
    public static final int MODE_TO_PORTTYPE = 0x102;

    /**
     * Values for setBindingStyle; they do not overlap the mode, attachment or protocol constants.
     */
    public static final int BINDING_STYLE_RPC = 0x110;
    /**
     * Document binding style, the alternative to BINDING_STYLE_RPC.
     */
    public static final int BINDING_STYLE_DOCUMENT = 0x111;

    /**
     * Aliases of the Java2Schema values (0 and 1), so a value read from getSOAPEncoding can be
     * passed unchanged to the schema compiler.
     */
    public static final int SOAP_USE_ENCODED = Java2Schema.SOAP_USE_ENCODED;
    /**
     * Literal use, equal to Java2Schema.SOAP_USE_LITERAL (1).
     */
    public static final int SOAP_USE_LITERAL = Java2Schema.SOAP_USE_LITERAL;

    /**
     * Interface fields are implicitly public static final. These alias Java2Schema (0x10 and
     * 0x11), so interface-mapping modes are interchangeable between the two compilers.
     */
    int MODE_INTERFACE_TO_STRUCTURE = Java2Schema.MODE_INTERFACE_TO_STRUCTURE;
    /**
     * Maps interfaces to remote references; equal to Java2Schema.MODE_INTERFACE_TO_REMOTE_REF
     * (0x11).
     */
    int MODE_INTERFACE_TO_REMOTE_REF = Java2Schema.MODE_INTERFACE_TO_REMOTE_REF;

    /**
     * Values for setAttachmentsMappingMode; INOUT maps attachments as holders.
     */
    public static final int MODE_ATTACHMENTS_AS_INOUT = 0x120;
    /**
     * Maps attachments as plain input parameters.
     */
    public static final int MODE_ATTACHMENTS_AS_IN = 0x121;

    /**
     * Values for setProtocol here are 0x130 and 0x131. They differ from the wsdlc WSDLCompiler
     * protocol constants (0 and 1), so the two sets cannot be passed to each other's setProtocol.
     */
    public static final int PROTOCOL_SOAP11 = 0x130;
    /**
     * SOAP 1.2 protocol for the generated WSDL; SOAP 1.1 is the default.
     */
    public static final int PROTOCOL_SOAP12 = 0x131;

    /**
     * Convert class to WSDL structures and generate
     * to destination dir. Class can be only concrete
     * implementation. Interfaces and abstract
     * classes are ignored and inputed classes has at
     * least one public method with CORBA valid signature
     * or datatype.
     */
    public void process(Class serviceClass);

    /**
     * Convert more classes (for all classes as for
     * one - compiler is reset before every class).
     */
    public void process(Class[] serviceClasses);

    /**
     * Convert class to WSDL structures
     * and return definitions to outputed class
     * or outputed class array.
     */
    public Definition[] generateDefinitions(Class serviceClass);

    /**
     * Convert more classes (for all classes as for
     * one - compiler is reset for every class).
     * Class can be only concrete
     * implementation. Interfaces and abstract
     * classes are ignored and inputed classes has at
     * least one public method with CORBA valid signature
     * or datatype.
     */
    public Definition[] generateDefinitions(Class[] serviceClasses);

    /**
     * Use this object to report all messages
     * from the erro and verbose level
     * like error, warnings, messages and
     * generated full code of the file.
     */
    public void setCompilerIO(CompilerIO output);

    /**
     * Get compiler IO - used for storing messages,
     * warnings and generated code.
     */
    public CompilerIO getCompilerIO();

    /**
     * Get Java interface mode.
     * @return <code>MODE_XXXX</code>
     */
    public int getInterfaceMappingMode();

    /**
     * Set Java interface mode.
     * @param mode
     */
    public void setInterfaceMappingMode(int mode);

    /**
     * Get mode for attachements. Attachements could be mapped as holders (MODE_INOUT)
     * or as input parameters (MODE_IN) by default.
     */
    public int getAttachmentsMappingMode();

    /**
     * Set mode for attachements. Attachements could be mapped as holders (MODE_INOUT)
     * or as input parameters (MODE_IN) by default.
     */
    public void setAttachmentsMappingMode(int mode);

    /**
     * Get mapping between java package names and target namespaces.
     *
     * @return <code>Map[String(java package),QName(namespace)]</code>
     */
    public Map getPackageMapping();

    /**
     * Set mapping between java package names and target namespaces.
     *
     * @param prefixMap <code>Map[String(java package),QName(namespace)]</code>
     */
    public void setPackageMapping(Map prefixMap);

    /**
     * Get mapping of java classes to namespaces.
     */
    public Map getNamespaceMapping();

    /**
     * Set mapping of java classes to namespaces.
     *
     * Map[String(java class name),QName(namespace)]
     */
    public void setNamespaceMapping(Map nsMap);

    /**
     * Get seed service names for java classes.
     */
    public Map getServiceMapping();

    /**
     * Set mapping of java classes to service names.
     * Map[String(java class name), ServiceDefinition object]
     */
    public void setServiceMapping(Map serviceMap);

    /**
     * Set mode for generating definition or only
     * binding or only portType. If binding and portType
     * are generated, <code>targetNamespace</code> is set to file
     * target directory.
     *
     * @param mode <code>MODE_XXX</code>
     */
    public void setMode(int mode);

    /**
     * Get mode for generating definition or only
     * binding or only portType. If binding and portType
     * are generated, <code>targetNamespace</code> is set to file
     * target directory.
     *
     * @return <code>MODE_XXX</code>
     */
    public int getMode();

    /**
     * Checks if the Java type is excluded of schema.
     *
     * @return either javaClassName or its superclass in java.lang package are in excluded classes array.
     */
    public Set getExcludedClasses();

    /**
     * Checks if the Java type is included to schema.
     *
     * @return either javaClassName or its superclass are in included list.
     */
    public Set getIncludedClasses();

    /**
     * Checks if the Java method is excluded of schema. There methods are skipped:
     * <ul>
     * <li><code>equals()</code>
     * <li><code>getClass()</code>
     * <li><code>hashCode()</code>
     * <li><code>notify()</code>
     * <li><code>notifyAll()</code>
     * <li><code>toString()</code>
     * <li><code>wait(long)</code>
     * </ul>
     * If given method signature contains package from this map,
     * it is skipped. Prefixes are used as filter.
     */
    public Set getExcludedMethods();

    /**
     * Checks if the Java method is included to schema.
     * If given method signature contains package from this map,
     * is added to schema. Prefixes are used as filter.
     */
    public Set getIncludedMethods();

    /**
     * Put Java class name mapping to existing schema. This is used by compiler
     * to skip type generation for internal mappings.
     */
    public void setMappingSchemas(Set schemas, Set namesakeSchemas);

    /**
     * Checks if the Java type is mapped to schema.
     *
     * @return either javaClassName or its superclass are in included list.
     **/
    public boolean testClassInclusion(String javaClassName);

    /**
     * Checks if the Java method is mapped to schema.
     *
     * @return either javaMethodSignature or prefix are in included list.
     **/
    public boolean testMethodInclusion(String javaMethodSignature);

    /**
     * Methods marked as one-way should be mapped as
     * one-way operations, means only input inparams
     * mapped, outparams, inouts and attachments
     * are ignored. Methods comes in this format:
     * <code>methodName(param1Type,..,paramNType)</code>
     */
    public Set getOneWayMethods();

    /**
     * Methods marked as one-way should be mapped as
     * one-way operations, means only input inparams
     * mapped, outparams, inouts and attachments
     * are ignored. Methods comes in this format:
     * <code>methodName(param1Type,..,paramNType)</code>
     */
    public void setOneWayMethods(Set methods);

    /**
     * Get java classes to be included in schema mapping.
     * These class names are taken only as part of metadata
     * and are being put in to any class or field.
     *
     * @return set of JavaPackage prefixes to be included in schema mapping
     */
    public Set getExtraTypes();

    /**
     * Set java classes to be included in schema mapping.
     * These class names are taken only as part of metadata
     * and are being put in to any class or field.
     *
     * @param extraTypes set of JavaPackage prefixes to be included in schema mapping
     */
    public void setExtraTypes(Set extraTypes);

    /**
     * Descrpit field mapping to be sorted or original order.
     */
    public boolean isSortingFields();

    /**
     * Descrpit field mapping to be sorted or original order.
     */
    public void setSortingFields(boolean sorting);

    /**
     * Set context for processing DD.
     *
     * @param ddProcessing will be used for DD processing
     */
    public void setDDProcessing(Processing ddProcessing);

    /**
     * Get dd processing context object
     */
    public Processing getDDProcessing();

    /**
     * Set manual multi-dimension array mapping.
     */
    public void setMultidimArrays(boolean useMultidim);

    /**
     * Get manual multi-dimension array mapping.
     */
    public boolean isMultidimArrays();

    /**
     * Get SOAP encoding.
     *
     * @return SOAP_USE_LITERAL or SOAP_USE_ENCODED
     */
    public int getSOAPEncoding();

    /**
     * Set SOAP encoding.
     *
     * @param soapEncoding SOAP_USE_LITERAL or SOAP_USE_ENCODED
     */
    public void setSOAPEncoding(int soapEncoding);

    /**
     * Checks if the Java types extension is switched on. This extension
     * allows to return Java interfaces from function only. There should exist
     * only one class implementing given interface or more classes with
     * extension of one (so that then code generator would still be able to generate right type)
     * or Attribute with xsi and field schema mappings.
     */
    public boolean isJavaMappingExtension();

    /**
     * Switch the Java types extension on/off. This extension
     * allows to return Java interfaces from function only. There should exist
     * only one class implementing given interface or more classes with
     * extension of one (so that then code generator would still be able to generate right type)
     * or Attribute with xsi and field schema mappings.
     */
    public void setJavaMappingExtension(boolean javaObjectMapping);

    /**
     * Set verbose mode. All messages from Compiler IO
     * will be printed to system err output.
     * Verbose mode can be set by this method in more detail
     * - verbose level mode. Verbosity is an integral value
     * where 0 is quiet, 1 and more is verbose.
     */
    public void setVerbose(boolean isVerbose);

    /**
     * Set verbose level mode. All messages from Compiler IO
     * will be printed to system err output.
     * Verbose mode can be set by this method, or by setBoolean mode,
     * which automatically sets unspecified verbosity to 1.
     * Verbosity is an integral value
     * where 0 is quiet, 1 and more is verbose.
     */
    public void setVerbose(int verboseLevel);

    /**
     * Get verbose mode.
     */
    public boolean isVerbose();

    /**
     * Get Java mapping inheritance mode. Index it by <code>String(namespace+":"+name)</code>.
     * If mapping index is not contained, <code>String(MODE_INTERFACE)</code>
     * is searched as default value.
     */
    public Map getInheritanceMapping();

    /**
     * Set Java mapping inheritance mode. Index it by <code>String(namespace+":"+name)</code>.
     * If you want to set default mapping, index it as <code>String(MODE_INTERFACE)</code>.
     */
    public void setInheritanceMapping(Map inheritanceMapping);

    /**
     * Get classpath settings for use with standalone java compiler (not via espresso).
     */
    public String getClasspath();

    /**
     * Set classpath settings for use with standalone java compiler (not via espresso).
     */
    public void setClasspath(String classpath);

    /**
     * Get list of methods that should be mapped as multipart.
     * Method should be mapped as multipart, if at least one of it's arguments is mapped
     * as attachment or if is descrbied as multipart in meta data.
     */
    public Set getMultipartMethods();

    /**
     * Set list of methods that should be mapped as multipart.
     * @param multiMethods formatted as methodName(parameter1Type,...,parameterNType)
     */
    public void setMultipartMethods(Set multiMethods);

    /**
     * Decides whether same type mapped in more services are fully generated.
     * By default it's re-used. To schema structures must be allways re-used, this introduce the
     * same issue - if namesake beans are mapped in more servces, holders for
     * these types should be re-used as well, since it is possible to use the same bean in more
     * services in one app, like DataObject. So the best way to handle namespace overrides
     * is equal location of corresponing beans.
     *
     * In libraries.wsdl, for example, namespace overrides are NOT used. Xxx_Holder is
     * generated in three places, one is from wasp.xxx.holder, which makes everything ok.
     *
     * Does not need to know about beans reusing, since serializer in this case throws an
     * exception if some namesake class is NOT the same (namespace override by hand). It works
     * correctly only when overridden namesake classes are actually the same.
     * In separate namespaces, it does reuse beans as well. It can not reuse holders, this is
     * same as schema issue.
     */
    public boolean isReusingTypes();

    /**
     * Decides whether same type mapped in more services are fully generated.
     * By default it's re-used.
     */
    public void setReusingTypes(boolean reuseMode);

    /**
     * Runtime mode decides about what classes are post-compiled.
     * For leasing or proxy compilation, only interfaces should
     * be rewritten, not implementation beans. Using this mode,
     * later remvoed. Check PROPERTY_TYPE_MODE constants.
     */
    public boolean isRuntimeMode();

    /**
     * Takes the runtime mode as a string while isRuntimeMode reports a boolean; how the string
     * becomes that flag is left to the implementation.
     */
    public void setRuntimeMode(String mode);

    /**
     * Get serialization Id of the generated beans.
     */
    public String getSerializationID();

    /**
     * Sets the identifier returned by getSerializationID for generated beans.
     */
    public void setSerializationID(String serializationID);

    /**
     * Get mode in which jxdparser will be initialized. If set to true, jxdparser
     * will run without validation and loading dtd. Getting entities should not
     * be neccessary in current parsing mode (xml is already on input). By default
     * set to false.
     *
     * @see org.garnetor.xml.parser.Parser#setValidating
     * @see org.garnetor.xml.parser.Parser#loadDTD
     */
    public boolean isIntrospectingSources();

    /**
     * Set mode in which jxdparser will be initialized. If set to true, jxdparser
     * will run without validation and loading dtd. Getting entities should not
     * be neccessary in current parsing mode (xml is already on input). By default
     * set to false.
     *
     * @see org.garnetor.xml.parser.Parser#setValidating
     * @see org.garnetor.xml.parser.Parser#loadDTD
     */
    public void setIntrospectingSources(boolean introspectingMode);

    /**
     * Set binding style.
     *
     * @param bindingStyle <code>BINDING_STYLE_XXX</code>
     */
    public void setBindingStyle(int bindingStyle);

    /**
     * Get binding style.
     *
     * @return <code>BINDING_STYLE_XXX</code>
     */
    public int getBindingStyle();

    /**
     * Set protocol to be used by this WSDL (PROTOCOL_SOAP11 or PROTOCOL_SOAP12,
     * Soap11 by default).
     */
    public void setProtocol(int protocol);

    /**
     * Get the protocol to be used by this WSDL (PROTOCOL_SOAP11 or PROTOCOL_SOAP12,
     * Soap11 by default).
     */
    public int getProtocol();

    /**
     * Service <code>wsdlServiceName</code> and <code>endpointURI</code>
     */
    public class ServiceDefinition {
        /**
         * A class nested in an interface is implicitly public and static. Instances are the values
         * of the setServiceMapping map keyed by Java class name. Both fields are plain mutable
         * fields and start as null.
         */
        public String wsdlServiceName;
        /**
         * Endpoint URI for the generated service; null unless it is assigned.
         */
        public String endpointURI;
    }

}
