/*
 * Converts the SOAP 1.1 fault element of a binding operation. It carries the fault name, use,
 * namespace and encodingStyle list, plus an optional wsdl:required flag. marshall prints them on
 * one self-closing tag, and unmarshall reads them from a DOM element into a new object.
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
 * Class for serialization of SOAPFault objects
 */
public class SOAPFaultSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {
		// The cast throws ClassCastException if given another extension type.
		SOAPFault extEl = (SOAPFault) extension;
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap/") + "fault");
		pw.print(XmlUtil.printAttr("name", extEl.getName()));
		pw.print(XmlUtil.printAttr("use", extEl.getUse()));
		// The encoding styles are written as one space-separated attribute. For example, [a, b]
		// prints encodingStyle='a b'. A null list prints nothing.
		pw.print(XmlUtil.printAttr("encodingStyle", extEl.getEncodingStyles()));
		pw.print(XmlUtil.printAttr("namespace", extEl.getNamespaceURI()));
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {
		SOAPFault ret = new SOAPFault();
		ret.setName(XmlUtil.getAttribute(el, "name"));
		ret.setUse(XmlUtil.getAttribute(el, "use"));
		ret.setNamespaceURI(XmlUtil.getAttribute(el, "namespace"));
		// The attribute is split on whitespace. A missing attribute leaves the list null rather
		// than empty.
		ret.setEncodingStyles(XmlUtil.toList(XmlUtil.getAttribute(el, "encodingStyle")));
		// The flag stays unset without the WSDL-namespace attribute, and "yes" or "1" parse as
		// false.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
		return ret;
	}
}
