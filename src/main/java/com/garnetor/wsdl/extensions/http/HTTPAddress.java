package com.garnetor.wsdl.extensions.http;

/**
 * The HTTP address extension element.
 */
public class HTTPAddress extends com.ibm.wsdl.extensions.http.HTTPAddressImpl {
}
