package com.garnetor.wsdl.extensions.mime;

/**
 * The MIME part extension element.
 */
public class MIMEPart extends com.ibm.wsdl.extensions.mime.MIMEPartImpl {
}
