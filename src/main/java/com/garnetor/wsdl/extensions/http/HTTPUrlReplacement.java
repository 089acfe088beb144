package com.garnetor.wsdl.extensions.http;

/**
 * The HTTP urlReplacement extension element.
 */
public class HTTPUrlReplacement extends com.ibm.wsdl.extensions.http.HTTPUrlReplacementImpl {
}
