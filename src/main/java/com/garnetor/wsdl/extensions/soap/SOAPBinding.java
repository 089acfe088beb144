package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 binding extension element; the SOAP 1.2 element extends it.
 */
public class SOAPBinding extends com.ibm.wsdl.extensions.soap.SOAPBindingImpl {
}
