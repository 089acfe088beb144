package com.garnetor.wsdl.extensions.mime;

/**
 * The MIME content extension element.
 */
public class MIMEContent extends com.ibm.wsdl.extensions.mime.MIMEContentImpl {
}
