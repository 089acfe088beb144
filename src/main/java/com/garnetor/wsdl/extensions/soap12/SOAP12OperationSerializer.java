/*
 * Writes a SOAP 1.2 operation extension as one self-closing XML element and reads one back from a
 * DOM element into a SOAP12Operation. Only soapAction, style and the WSDL-namespace required
 * attribute are handled, in both directions. marshall needs the extension to be a SOAP12Operation,
 * as the cast at its start requires.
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

/**
 * The serializer/deserializer for the SOAP 1.2 operation extension elements.
 */
public class SOAP12OperationSerializer
        implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    public void marshall(Class parentType, QName elementType,
                         ExtensibilityElement extension, PrintWriter pw,
                         Definition def, ExtensionRegistry extReg) throws WSDLException {
        // Any other extension type fails here with a ClassCastException before anything is
        // printed.
        SOAP12Operation sop = (SOAP12Operation) extension;

        pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap12/") + "operation");

        pw.print(XmlUtil.printAttr("soapAction", sop.getSoapActionURI()));
        pw.print(XmlUtil.printAttr("style", sop.getStyle()));
        pw.print(XmlUtil.printAttr("wsdl:required", sop.getRequired()));
        pw.print("/>");
    }

    public ExtensibilityElement unmarshall(Class parentType, QName elementType,
                                           Element el, Definition def,
                                           ExtensionRegistry extReg) throws WSDLException {
        SOAP12Operation ret = new SOAP12Operation();

        ret = new SOAP12Operation();
        ret.setSoapActionURI(XmlUtil.getAttribute(el, "soapAction"));
        ret.setStyle(XmlUtil.getAttribute(el, "style"));

        // required lives in the WSDL namespace, so it is read with the namespace-aware DOM calls.
        // new Boolean gives true only for "true", in any case, so "1" reads as false.
        if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")) {
            ret.setRequired(new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
        }

        return ret;
    }
}
