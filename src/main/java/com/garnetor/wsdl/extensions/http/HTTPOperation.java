package com.garnetor.wsdl.extensions.http;

/**
 * The HTTP operation extension element.
 */
public class HTTPOperation extends com.ibm.wsdl.extensions.http.HTTPOperationImpl {
}
