package com.garnetor.wsdl.extensions.soap;

/**
 * The SOAP 1.1 address extension element; the SOAP 1.2 element extends it.
 */
public class SOAPAddress extends com.ibm.wsdl.extensions.soap.SOAPAddressImpl {
}
