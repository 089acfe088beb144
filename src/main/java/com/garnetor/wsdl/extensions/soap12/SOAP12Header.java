package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPHeader;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

/**
 * Its own elementType field and accessors make this element report the SOAP 1.2 header QName.
 */
public class SOAP12Header extends SOAPHeader implements javax.wsdl.extensions.soap.SOAPHeader {

	protected QName elementType = XmlUtil.SOAP12_HEADER_QNAME;

	//-- setters and getters

	public void setElementType(QName elementType) {
		this.elementType = elementType;
	}

	public QName getElementType() {
		return this.elementType;
	}

}
