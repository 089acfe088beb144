/*
 * Reuses SOAPBody for parts, use, encoding styles, namespace and required flag, but keeps its own
 * element type, which defaults to the SOAP 1.2 body QName.
 */
package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPBody;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

public class SOAP12Body extends SOAPBody implements javax.wsdl.extensions.soap.SOAPBody {

	protected QName elementType = XmlUtil.SOAP12_BODY_QNAME;

	//-- setters and getters

	public void setElementType(QName elementType) {
		this.elementType = elementType;
	}

	public QName getElementType() {
		return this.elementType;
	}

}
