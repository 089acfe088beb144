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
 * Class for serialization of SOAP12Body objects
 */
public class SOAP12BodySerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	/**
     * marshalls SOAP12Body object
     * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * For body element it is wsdl/binding/operation/input or wsdl/binding/operation/output
     * @param elementType a qualified name of this extensibility element
     * @param extension an extension being serialized
     * @param pw the stream to write to
     * @param def the operative wsdl definition
     * @param extReg the registry containing the serializer used
     * @throws WSDLException If there is a problem generating the WSDL document portion representing the element
     * */
	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Body extEl = (SOAP12Body) extension;
		// The prefix is taken from the definition's declaration of the SOAP 1.2 binding namespace.
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap12/") + "body");
		pw.print(XmlUtil.printAttr("parts", extEl.getParts()));
		pw.print(XmlUtil.printAttr("use", extEl.getUse()));
		// encodingStyles is a List and is written through the list form of printAttr. unmarshall
		// rebuilds it with XmlUtil.toList.
		pw.print(XmlUtil.printAttr("encodingStyle", extEl.getEncodingStyles()));
		pw.print(XmlUtil.printAttr("namespace",extEl.getNamespaceURI()));
		// The literal "wsdl:" prefix assumes that prefix is bound to the WSDL namespace. Reading
		// matches by namespace URI.
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	/**
	 * unmarshalls SOAP12Body.
	 * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * For body element it is wsdl/binding/operation/input or wsdl/binding/operation/output
	 * @param elementType a qualified name of DOM element being unmarshalled
	 * @param el a DOM element being unmarshalled
	 * @param def the operative wsdl definition
	 * @param extReg the registry containing the deserializer used
	 * @return a SOAP12Body instance representing WSDL document portion contained in el
	 * @throws WSDLException If there is a problem parsing the WSDL document portion.
	 */
	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Body ret = new SOAP12Body();

		ret.setUse(XmlUtil.getAttribute(el, "use"));
		ret.setNamespaceURI(XmlUtil.getAttribute(el, "namespace"));
		// parts and encodingStyle are list-valued attributes. They are turned into Lists here and
		// written back from Lists in marshall.
		ret.setParts(XmlUtil.toList(XmlUtil.getAttribute(el, "parts")));
		ret.setEncodingStyles(XmlUtil.toList(XmlUtil.getAttribute(el, "encodingStyle")));

		// required remains null when the attribute is absent. Only "true" in any case yields true.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

		return ret;
	}

}
