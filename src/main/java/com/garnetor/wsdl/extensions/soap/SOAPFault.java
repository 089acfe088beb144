package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 fault extension element; the SOAP 1.2 element extends it.
 */
public class SOAPFault extends com.ibm.wsdl.extensions.soap.SOAPFaultImpl {
}
