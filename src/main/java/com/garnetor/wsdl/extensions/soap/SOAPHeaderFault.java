package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 header fault extension element; the SOAP 1.2 element extends it.
 */
public class SOAPHeaderFault extends com.ibm.wsdl.extensions.soap.SOAPHeaderFaultImpl {
}
