/*
 * Serializes the SOAP 1.1 address element of a port, whose only data besides wsdl:required is the
 * location URI. marshall prints a self-closing tag, and unmarshall creates a new object from a DOM
 * element.
 */
package com.garnetor.wsdl.extensions.soap;

import com.garnetor.wsdl.util.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Class for serialization of SOAPAddress objects
 */
public class SOAPAddressSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {
		// A subclass instance passes this cast, but the tag below is still written in the SOAP 1.1
		// namespace.
		SOAPAddress extEl = (SOAPAddress) extension;
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap/") + "address");
		// A null location is omitted. A location such as a?x=1&y=2 is written with &amp;.
		pw.print(XmlUtil.printAttr("location", extEl.getLocationURI()));
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {
		SOAPAddress ret = new SOAPAddress();
		// The location is taken verbatim from the unqualified attribute, or null when absent.
		ret.setLocationURI(XmlUtil.getAttribute(el, "location"));
		// The flag is set only when the WSDL-namespace attribute exists, and it is true just for
		// "true" in any case.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
		return ret;
	}
}
