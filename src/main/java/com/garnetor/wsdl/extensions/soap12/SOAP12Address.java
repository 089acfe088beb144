/*
 * Reuses SOAPAddress for the location and required flag, but keeps its own element type, which
 * defaults to the SOAP 1.2 address QName constant.
 */
package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPAddress;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

public class SOAP12Address extends SOAPAddress implements javax.wsdl.extensions.soap.SOAPAddress {

	protected QName elementType = XmlUtil.SOAP12_ADDRESS_QNAME;

	//-- setters and getters

	public void setElementType(QName elementType) {
		this.elementType = elementType;
	}

	public QName getElementType() {
		return this.elementType;
	}
}
