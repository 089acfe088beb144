package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 operation extension element; the SOAP 1.2 element extends it.
 */
public class SOAPOperation extends com.ibm.wsdl.extensions.soap.SOAPOperationImpl {
}
