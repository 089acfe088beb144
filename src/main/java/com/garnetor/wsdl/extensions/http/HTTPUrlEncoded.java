package com.garnetor.wsdl.extensions.http;

/**
 * The HTTP urlEncoded extension element.
 */
public class HTTPUrlEncoded extends com.ibm.wsdl.extensions.http.HTTPUrlEncodedImpl {
}
