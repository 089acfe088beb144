/*
 * Reuses SOAPBinding for style, transport and required flag, but keeps its own element type, which
 * defaults to the SOAP 1.2 binding QName constant.
 */
package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPBinding;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

public class SOAP12Binding extends SOAPBinding implements javax.wsdl.extensions.soap.SOAPBinding {

	protected QName elementType = XmlUtil.SOAP12_BINDING_QNAME;

	//-- setters and getters

	public void setElementType(QName elementType) {
		this.elementType = elementType;
	}

	public QName getElementType() {
		return this.elementType;
	}

}
