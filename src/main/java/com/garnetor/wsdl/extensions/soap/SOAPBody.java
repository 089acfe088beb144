package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 body extension element; the SOAP 1.2 element extends it.
 */
public class SOAPBody extends com.ibm.wsdl.extensions.soap.SOAPBodyImpl {
}
