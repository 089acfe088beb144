package com.garnetor.wsdl.extensions.mime;

/**
 * The MIME mimeXml extension element.
 */
public class MIMEMimeXml extends com.ibm.wsdl.extensions.mime.MIMEMimeXmlImpl {
}
