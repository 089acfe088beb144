/*
 * A SOAP 1.2 operation extension element that reuses SOAPOperation's state and adds only its
 * element type, preset to the SOAP 1.2 operation QName and replaceable through setElementType.
 */
package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPOperation;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

/**
 * SOAP 1.2 SOAPOperation implementation.
 */
public class SOAP12Operation extends SOAPOperation
        implements javax.wsdl.extensions.soap.SOAPOperation {
    protected QName elementType = XmlUtil.SOAP12_OPERATION_QNAME;

    public void setElementType(QName elementType) {
        this.elementType = elementType;
    }

    public QName getElementType() {
        return elementType;
    }
}
