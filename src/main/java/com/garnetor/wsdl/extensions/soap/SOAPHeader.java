package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 header extension element; the SOAP 1.2 element extends it.
 */
public class SOAPHeader extends com.ibm.wsdl.extensions.soap.SOAPHeaderImpl {
}
