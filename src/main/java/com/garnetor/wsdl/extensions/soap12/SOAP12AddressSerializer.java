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
 * Reads and writes soap12:address, keeping location and wsdl:required.
 */
public class SOAP12AddressSerializer implements ExtensionSerializer, ExtensionDeserializer, Serializable {

	/**
	 * marshalls SOAP12Address object
	 * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * For address element it is wsdl/port
	 * @param elementType a qualified name of this extensibility element
	 * @param extension an extension being serialized
	 * @param pw the stream to write to
	 * @param def the operative wsdl definition
	 * @param extReg the registry containing the serializer used
	 * @throws WSDLException If there is a problem generating the WSDL document portion representing the element
	 */
	public void marshall(Class parentType, QName elementType, ExtensibilityElement extension,
						 PrintWriter pw, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Address extEl = (SOAP12Address) extension;
		// The prefix comes from the definition's declaration of the SOAP 1.2 binding namespace.
		pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap12/") + "address");
		pw.print(XmlUtil.printAttr("location", extEl.getLocationURI()));
		// Written with a literal "wsdl:" prefix, so the output assumes that prefix is bound to the
		// WSDL namespace. unmarshall reads the attribute by namespace URI, not by prefix.
		pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));
		pw.print("/>");
	}

	/**
	 * unmarshalls SOAP12Address.
	 * @param parentType a qualified name of parent extensibility element containing this extensibility element.
	 * 					 for address it is wsdl/port
	 * @param elementType a qualified name of DOM element being unmarshalled
	 * @param el a DOM element being unmarshalled
	 * @param def the operative wsdl definition
	 * @param extReg the registry containing the deserializer used
	 * @return a SOAP12Address instance representing WSDL document portion contained in el
	 * @throws WSDLException If there is a problem parsing the WSDL document portion.
	 */
	public ExtensibilityElement unmarshall(Class parentType, QName elementType, Element el, Definition def, ExtensionRegistry extReg) throws WSDLException {

		SOAP12Address ret = new SOAP12Address();
		// location is read as an unqualified attribute, matching how marshall writes it.
		ret.setLocationURI(XmlUtil.getAttribute(el, "location"));

		// required is left null when the attribute is absent, so absence and false stay distinct.
		// Only "true" in any case parses as true.
		if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required"))
			ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));

		return ret;
	}

}
