/*
 * Converts the HTTP urlEncoded binding element between its model object and WSDL text. marshall
 * prints one self-closing tag onto the writer, and unmarshall builds a fresh object from a parsed
 * DOM element. The only value carried either way is the optional wsdl:required flag.
 */
package com.garnetor.wsdl.extensions.http;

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
 * Class for serialization of HTTPUrlEncoded objects
 */
public class HTTPUrlEncodedSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {
		// The cast throws ClassCastException if this serializer is handed an extension of another
		// type.
		HTTPUrlEncoded extEl = (HTTPUrlEncoded) extension;
		// getPrefix returns def's prefix for the HTTP namespace plus a colon. If def has no prefix
		// for it, getPrefix first declares one on def, so printing can add to def's namespace map.
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/http/") + "urlEncoded");
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {
		HTTPUrlEncoded ret = new HTTPUrlEncoded();
		// An absent attribute leaves the flag as the new object holds it. A present value is true
		// only for "true" in any letter case, so "1" gives false.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
		return ret;
	}
}
