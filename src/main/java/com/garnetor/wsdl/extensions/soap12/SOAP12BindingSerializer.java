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

/**
 * Class for serialization of SOAP12Binding objects
 */
public class SOAP12BindingSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	/**
     * marshalls SOAP12Binding object
     * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * For binding element it is wsdl/binding
     * @param elementType a qualified name of this extensibility element
     * @param extension an extension being serialized
     * @param pw the stream to write to
     * @param def the operative wsdl definition
     * @param extReg the registry containing the serializer used
     * @throws WSDLException                If there is a problem generating the WSDL document portion representing the element
     * */
	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Binding sb = (SOAP12Binding) extension;
		// The prefix is looked up in the definition for the SOAP 1.2 binding namespace, so that
		// namespace must be declared there.
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap12/") + "binding");
		pw.print(XmlUtil.printAttr("transport", sb.getTransportURI()));
		pw.print(XmlUtil.printAttr("style", sb.getStyle()));
		// The literal "wsdl:" prefix assumes the definition binds it to the WSDL namespace.
		// unmarshall matches the attribute by namespace URI instead.
		pw.print(XmlUtil.printAttr("wsdl:required", sb.getRequired()));
		pw.print("/>");
	}

	/**
	 * unmarshalls SOAP12Binding. It's an ExtensionDeserializer interface implementation
	 * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * 					 for SOAP12Binding it is wsdl/binding
	 * @param elementType a qualified name of DOM element being unmarshalled
	 * @param el a DOM element being unmarshalled
	 * @param def the operative wsdl definition
	 * @param extReg the registry containing the deserializer used
	 * @return a SOAP12Binding instance representing WSDL document portion contained in el
	 * @throws javax.wsdl.WSDLException If there is a problem parsing the WSDL document portion.
	 */
	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Binding ret = new SOAP12Binding();

		// style and transport are unqualified attributes, read by plain name as marshall writes
		// them.
		ret.setStyle(XmlUtil.getAttribute(el, "style"));
		ret.setTransportURI(XmlUtil.getAttribute(el, "transport"));
		// required is set only when present, so a missing attribute leaves it null rather than
		// false. Only "true" in any case reads as true.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

		return ret;
	}
}
