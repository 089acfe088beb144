package com.garnetor.wsdl.extensions.mime;

/**
 * The MIME multipartRelated extension element.
 */
public class MIMEMultipartRelated extends com.ibm.wsdl.extensions.mime.MIMEMultipartRelatedImpl {
}
