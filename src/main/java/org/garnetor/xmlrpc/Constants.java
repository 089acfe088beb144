/*
 * Names shared by the protocol layer, as static final values with no other state. They cover
 * protocol property keys in one private namespace, SOAP 1.1 and SOAP 1.2 fault-code QNames, and
 * the WSDL SOAP binding namespace URIs. QName equality compares only the namespace URI and the
 * local part, so any QName built from the same two strings matches these constants.
 */
package org.garnetor.xmlrpc;

import javax.xml.namespace.QName;

public interface Constants {
    public static final String PROTOCOL_PROPERTIES_NS = "urn:xmlrpc-protocol-properties";

    /**
     * Each property key is a QName under PROTOCOL_PROPERTIES_NS, so keys with the same local part
     * in a different namespace never collide with these.
     */
    public static final QName NAME_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "name");
    public static final QName NAMESPACE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "namespace");
    public static final QName ENCODING_STYLE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "encodingStyle");

    /**
     * ACTOR_PROPERTY and ROLE_PROPERTY are built from identical namespace and local part, so they
     * are equal QNames and select the same property.
     */
    public static final QName ACTOR_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "role");
    public static final QName ROLE_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "role");

    public static final QName MUST_UNDERSTAND_PROPERTY = new QName(PROTOCOL_PROPERTIES_NS, "mustUnderstand");

    public static final String GARNETOR_JAVA_MAPPING_ID = "garnetor-java-mapping.";

    // SOAP 1.1 fault codes
    public static final QName MUST_UNDERSTAND_FAULT_CODE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "MustUnderstand");
    /**
     * The SOAP 1.1 codes all share the envelope namespace, so a code's namespace alone tells which
     * SOAP version produced it.
     */
    public static final QName VERSION_MISMATCH_FAULT_CODE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "VersionMismatch");
    public static final QName CLIENT_FAULT_CODE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");
    public static final QName SERVER_FAULT_CODE = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server");

    // SOAP 1.2 fault codes
    public static final QName MUST_UNDERSTAND_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-envelope", "MustUnderstand");
    public static final QName VERSION_MISMATCH_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-envelope", "VersionMismatch");
    public static final QName SENDER_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-envelope", "Sender");
    public static final QName RECEIVER_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-envelope", "Receiver");
    public static final QName DATA_ENCODING_UNKNOWN_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-envelope", "DataEncodingUnknown");
    /**
     * Unlike the other 1.2 codes, MissingID sits in the encoding namespace and the next two in the
     * rpc namespace; compare full QNames, not local parts.
     */
    public static final QName MISSING_ID_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-encoding", "MissingID");
    public static final QName BAD_ARGUMENTS_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-rpc", "BadArguments");
    public static final QName PROCEDURE_NOT_PRESENT_FAULT_CODE_12 = new QName("http://www.w3.org/2002/06/soap-rpc", "ProcedureNotPresent");

    /**
     * Binding namespaces for SOAP 1.1 and 1.2 differ only in their last path segment.
     */
    public static final String WSDL_SOAP11_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap/";
    public static final String WSDL_SOAP12_BINDING_NS = "http://schemas.xmlsoap.org/wsdl/soap12/";
}
