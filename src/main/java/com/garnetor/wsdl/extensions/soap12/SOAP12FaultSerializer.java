/*
 * Writes a SOAP12Fault as a self-closing SOAP 1.2 fault element and reads one back from its
 * attributes. marshall prints the name, use, encodingStyle, namespace and required attributes, and
 * unmarshall rebuilds the same fields. Child elements of the fault element are not read.
 */
package com.garnetor.wsdl.extensions.soap12;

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

public class SOAP12FaultSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension, PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {
		SOAP12Fault extEl = (SOAP12Fault)extension;
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap12/") + "fault");
		pw.print(XmlUtil.printAttr("name", extEl.getName()));
		pw.print(XmlUtil.printAttr("use", extEl.getUse()));
		pw.print(XmlUtil.printAttr("encodingStyle", extEl.getEncodingStyles()));
		pw.print(XmlUtil.printAttr("namespace", extEl.getNamespaceURI()));
		// This prefix is the literal wsdl: rather than one looked up from the definition, so the
		// output relies on wsdl being bound to the WSDL namespace.
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {
		SOAP12Fault ret = new SOAP12Fault();
		ret.setName(XmlUtil.getAttribute(el, "name"));
		ret.setUse(XmlUtil.getAttribute(el, "use"));
		ret.setNamespaceURI(XmlUtil.getAttribute(el, "namespace"));
		ret.setEncodingStyles(XmlUtil.toList(XmlUtil.getAttribute(el, "encodingStyle")));
		// Without the attribute, setRequired is never called; when it is present, only "true" in
		// any letter case parses to true.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")) {
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
		}
		return ret;
	}

}
