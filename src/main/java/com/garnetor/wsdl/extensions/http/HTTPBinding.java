package com.garnetor.wsdl.extensions.http;

/**
 * The HTTP binding extension element.
 */
public class HTTPBinding extends com.ibm.wsdl.extensions.http.HTTPBindingImpl {
}
