package org.garnetor.wasp.tools.java2schema;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.ixretia.wasp.dd.Processing;
import org.w3c.dom.Document;

/**
 * <p/>
 * Each SOAP Java method parameter or return type is mapped to xml schema type
 * by <code>mapJavaType</code> method. Instance data types are mapped to derived types.
 * This object does not preserve inheritance structure. Mapping is described
 * by few rules denoted by <code>MODE_XXXX</code>.
 * <p/>
 * Each holder type is mapped by <code>mapSchemaType</code> to xml schema type.
 * Xml schema type is mandatory, java holder type is optional. If java holder
 * class is not supplied, default holder class
 * <code>&lt;java_type>_Holder</code> is used.
 * <p/>
 * Generated schemas contain all necessary <code>import</code> elements.
 */
public interface Java2Schema {
    /**
     * SOAP encoded use.
     */
    public static final int SOAP_USE_ENCODED = 0;

    /**
     * SOAP literal use.
     */
    public static final int SOAP_USE_LITERAL = 1;

    /**
     * Generated Java interfaces are mapped to normal structure, interface methods and other members are ignored.
     */
    int MODE_INTERFACE_TO_STRUCTURE = 0x10;

    /**
     * Generated Java interfaces are mapped to &lt;anyURI> element generating remote objects which mus be looked up by factory.
     */
    int MODE_INTERFACE_TO_REMOTE_REF = 0x11;

    /**
     * This resets compiler mapping table, which is necessary to perform
     * consistent schema generation for more than one service class, since mapping table
     * maintains list of service classes mapped and calling again mapping for the same
     * Class would lead to incorrect schema generation for subsequent services to be mapped.
     *
     * Wrappers are not introduced (by default) so you NEED to call reset AFTER
     * service interface is registered by soap router and it's methods has it's parameters registered
     * in mapping table. Only return types (since they are not present in mapping table at
     * registration time) will be unmapped and soap router will throw an exception in this case saying DEFAULT_UNMAPPED_TYPE
     * since if parameters are already in mapping table, they won't cause lookup fault to be thrown.
     */
    public void resetCompiler();

    /**
     * Map java data type to XML Schema type state is stored and used later for schema generation.
     *
     * @param javaType java type which will be mapped to XML schema
     * @return XML schema QName (namespace and name) used for mapping type or
     * null if some error occured where this type couldn't be mapped.
     */
    public QName mapJavaType(Class javaType);

    /**
     * Map java data type to XML Schema type state is stored and used later for schema generation.
     * @param javaType     java type which will be mapped to XML schema
     * @param mapped A Set used as a stack to solve recursion
     * @return XML schema QName (namespace and name) used for mapping type or
     * null if some error occured where this type couldn't be mapped.
     */
    public QName mapJavaType(Class javaType, Set mapped);


    /**
     * Stores mapping (just like mapJavaType) for input parameters, takes XML schema
     * type as explicit parameter - this allows to force string[] items to be mapped for
     * example like SOAP arrays to apache arrays. Actually swith C is toggler for this
     * functionality (string[] is usually mapped to tns:StringList type), swith D is just
     * wrapper (java2 schema compiler is not opinionated, user of this API decides about
     * whether item elements are being generated, swith D does exactly this - string[]
     * items are generated as elements).
     * Holder type is a subclass of Holder accepting object of javaType in constructor.
     * It is used as mapping dictionary when mapping INOUT and OUT parameter types, so the
     * following restriction is checked:
     * <ul>
     * <li>Holder type should implement Holderable interface
     * <li>Holder type is not interface nor abstract class
     * <li>Holder type must have a constructor with single argument
     * <li>Holder argument type must be Holder
     * (use <code>type.getConstructor(new Class[]{Holder.class})</code>)
     * </ul>
     *
     * @param javaType        input parameter java type
     * @param schemaType      requested schema type
     * @param holderType      if null, <tt>(defaultClass(javaType.class.getName())+"_Holder"</tt> is used.
     * @return XML schema QName (namespace and name) used for mapping type; null
     * if some error occured and type could not be mapped.
     */
    public QName mapSchemaType(Class javaType, QName schemaType, QName holderType);

    /**
     * Stores mapping (just like mapJavaType) for input parameters, takes XML schema
     * type as explicit parameter - this allows to force string[] items to be mapped for
     * example like SOAP arrays to apache arrays. Actually swith C is toggler for this
     * functionality (string[] is usually mapped to tns:StringList type), swith D is just
     * wrapper (java2 schema compiler is not opinionated, user of this API decides about
     * whether item elements are being generated, swith D does exactly this - string[]
     * items are generated as elements).
     * Holder type is a subclass of Holder accepting object of javaType in constructor.
     * It is used as mapping dictionary when mapping INOUT and OUT parameter types, so the
     * following restriction is checked:
     * <ul>
     * <li>Holder type should implement Holderable interface
     * <li>Holder type is not interface nor abstract class
     * <li>Holder type must have a constructor with single argument
     * <li>Holder argument type must be Holder
     * (use <code>type.getConstructor(new Class[]{Holder.class})</code>)
     * </ul>
     *
     * @param javaType   input parameter java type
     * @param schemaType requested schema type
     * @param holderType if null, <tt>(defaultClass(javaType.class.getName())+"_Holder"</tt> is used.
     * @param mapped     A Set used as a stack to solve recursion
     * @return XML schema QName (namespace and name) used for mapping type; null
     *         if some error occured and type could not be mapped.
     */
    public QName mapSchemaType(Class javaType, QName schemaType, QName holderType, Set mapped);

    /**
     * Schema type registrating &lt;schema> builder object for the use in
     * SimpleType ModelGroups. Shared ModelGroups are delegated to this
     * builder. This is requested by the holder generator (for holder-data types,
     * i.e. library.wsdl publisher) and by bean generator (java2schema/java2name
     * for data portions of beans).
     * It is allowed to set schema builder node more times for example when
     * generating contracts and beans with common schema.
     */
    public void setSchemaBuilder(Document schemaBuilder);

    /**
     * Get new <code>xsd:schema</code> elements mapped by this compiler.
     * Properties are the same as for java2wsdl.
     * 
     * @return <code>Map[targetNamespace,schemaDoc]</code>
     */
    public Map getAllSchemas();

    /**
     * Get xsd:import element namespaces for target namespace.
     *
     * @param targetNamespace import from namespace
     * @return set of <code>QName</code>
     */
    public Set getImportReferences(String targetNamespace);

    /**
     * Get schema mapping for java class.
     *
     * @return <code>Map [javaClassName,schemaQName]</code>
     */
    public Map getInternalSchemas();

    // Compiler settings.

    /**
     * Get mapping between java package names and target namespaces.
     *
     * @return <code>Map[String(java package),String(namespace)]</code>
     */
    public Map getPackageMapping();

    /**
     * Set mapping between java package names and target namespaces.
     *
     * @param mapping <code>Map[String(java package),QName(namespace)]</code>
     */
    public void setPackageMapping(Map mapping);

    /**
     * Get Java interface mode.
     *
     * @return <code>MODE_XXXX</code>
     */
    public int getInterfaceMappingMode();

    /**
     * Set Java interface mode.
     *
     * @param mode
     */
    public void setInterfaceMappingMode(int mode);

    /**
     * Get context that implements runtime mapping.
     *
     * @return the type mapping context used by this compiler
     */
    public TypeMappingContext getTypeMappingContext();

    /**
     * Set context that implements runtime mapping.
     *
     * @param ctx type mapping context used by this compiler.
     */
    public void setTypeMappingContext(TypeMappingContext ctx);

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
    public void setInheritanceMapping(Map mapping);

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
     * Checks if the Java type is mapped to schema.
     *
     * @return either javaClassName or its superclass in java.lang package are in excluded classes array.
     **/
    public Set getExcludedClasses();

    /**
     * Checks if the Java type is mapped to schema.
     *
     * @return either javaClassName or its superclass are in included list.
     **/
    public Set getIncludedClasses();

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
     * Descrpit field mapping to be sorted or original order.
     */
    public boolean isSortingFields();

    /**
     * Descrpit field mapping to be sorted or original order.
     */
    public void setSortingFields(boolean sorting);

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
     * Set the SOAP protocol whose encoding the encoded use names.
     *
     * @param protocol 304 (SOAP 1.1, default) or 305 (SOAP 1.2), as Java2WSDL.setProtocol takes it
     */
    public void setProtocol(int protocol);

    /**
     * Get multi-dimension array mapping (xxx[][][] as soapenc:Array).
     */
    public boolean isMultidimArrays();

    /**
     * Set multi-dimension array mapping (xxx[][][] as soapenc:Array).
     */
    public void setMultidimArrays(boolean multidim);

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
     * Get serialization Id of the generated beans.
     */
    public String getSerializationID();

    /**
     * Sets the identifier that getSerializationID reports for the generated beans. Java2WSDL
     * exposes the same pair, so set both when the two compilers must generate with matching
     * identifiers.
     */
    public void setSerializationID(String serializationID);
}
