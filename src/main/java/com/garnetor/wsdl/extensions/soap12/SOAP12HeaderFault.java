package com.garnetor.wsdl.extensions.soap12;

import com.garnetor.wsdl.extensions.soap.SOAPHeaderFault;
import com.garnetor.wsdl.util.XmlUtil;

import javax.xml.namespace.QName;

/**
 * Its own elementType field and accessors make this element report the SOAP 1.2 header fault QName.
 */
public class SOAP12HeaderFault extends SOAPHeaderFault implements javax.wsdl.extensions.soap.SOAPHeaderFault {

	protected QName elementType = XmlUtil.SOAP12_HEADERFAULT_QNAME;

	//-- setters and getters

	public void setElementType(QName elementType) {
		this.elementType = elementType;
	}

	public QName getElementType() {
		return this.elementType;
	}

}
