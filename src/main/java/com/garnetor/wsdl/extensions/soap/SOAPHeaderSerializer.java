/*
 * Converts a SOAP 1.1 header between its model form and XML. marshall prints the header's
 * attributes, then each header fault as an empty child element. It closes with an end tag only
 * when there are faults. unmarshall builds a SOAPHeader from the element's attributes and turns
 * each child element into a SOAPHeaderFault. Both map message names through the definition's
 * prefixes, so marshall can add a namespace declaration to def.
 */
package com.garnetor.wsdl.extensions.soap;

import com.garnetor.wsdl.util.XmlUtil;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.ExtensionDeserializer;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.ExtensionSerializer;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * The serializer/deserializer for the SOAP 1.1 header extension elements.
 */
public class SOAPHeaderSerializer
        implements ExtensionSerializer, ExtensionDeserializer, Serializable {

    public void marshall(Class parentType, QName elementType,
                         ExtensibilityElement extension, PrintWriter pw,
                         Definition def, ExtensionRegistry extReg) throws WSDLException {
        SOAPHeader extEl = (SOAPHeader) extension;

        // getPrefix returns the prefix with its colon, or "" for a default namespace, so a "soap"
        // prefix gives "<soap:header". It declares the namespace on def first if def lacks it.
        String soapPrefix = XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap/");

        pw.print("<" + soapPrefix + "header");

        // Each printAttr call yields "" for a null value, so absent properties leave their
        // attributes out.
        pw.print(XmlUtil.printAttr("message", XmlUtil.toAttr(def, extEl.getMessage())));
        pw.print(XmlUtil.printAttr("part", extEl.getPart()));
        pw.print(XmlUtil.printAttr("use", extEl.getUse()));
        // The list is joined with single spaces, so [a, b] becomes encodingStyle='a b'.
        pw.print(XmlUtil.printAttr("encodingStyle", extEl.getEncodingStyles()));
        pw.print(XmlUtil.printAttr("namespace", extEl.getNamespaceURI()));
        pw.print(XmlUtil.printAttr("wsdl:required", extEl.getRequired()));

        List shfs = extEl.getSOAPHeaderFaults();

        // A null or empty fault list ends the element with "/>". Otherwise the start tag is closed
        // here and the end tag follows the faults.
        if ((shfs != null) && (shfs.size() != 0)) {
            pw.print(">");

            for (int i = 0; i < shfs.size(); i++) {
                SOAPHeaderFault shf = (SOAPHeaderFault) shfs.get(i);
                pw.print("<" + XmlUtil.getPrefix(def, "http://schemas.xmlsoap.org/wsdl/soap/") + "headerfault");

                pw.print(
                        XmlUtil.printAttr("message", XmlUtil.toAttr(def, shf.getMessage())));
                pw.print(XmlUtil.printAttr("part", shf.getPart()));
                pw.print(XmlUtil.printAttr("use", shf.getUse()));
                pw.print(XmlUtil.printAttr("encodingStyle", shf.getEncodingStyles()));
                pw.print(XmlUtil.printAttr("namespace", shf.getNamespaceURI()));
                pw.print(
                        XmlUtil.printAttr("wsdl:required", shf.getRequired()));
                pw.print("/>");
            }

            pw.print("</" + soapPrefix + "header>");
        } else {
            pw.print("/>");
        }
    }

    public ExtensibilityElement unmarshall(Class parentType, QName elementType,
                                           Element el, Definition def,
                                           ExtensionRegistry extReg) throws WSDLException {
        SOAPHeader ret = new SOAPHeader();

        // A missing attribute gives a null message. An unprefixed name takes the definition's
        // default namespace, and an undeclared prefix throws INVALID_WSDL.
        ret.setMessage(
                XmlUtil.expandQName(def, XmlUtil.getAttribute(el, "message")));
        ret.setPart(XmlUtil.getAttribute(el, "part"));
        ret.setUse(XmlUtil.getAttribute(el, "use"));
        ret.setEncodingStyles(
                XmlUtil.toList(XmlUtil.getAttribute(el, "encodingStyle")));
        ret.setNamespaceURI(XmlUtil.getAttribute(el, "namespace"));

        for (Element inRet = XmlUtil.getFirstChildElement(el); inRet != null;
             inRet = XmlUtil.getNextElementSibling(inRet)) {
            // Only header fault elements may appear as children; anything else throws
            // INVALID_WSDL. Text and comment nodes are skipped by the sibling walk.
            XmlUtil.checkElementName(inRet, XmlUtil.SOAPHEADERFAULT_QNAME);

            SOAPHeaderFault shf = new SOAPHeaderFault();

            shf.setMessage(
                    XmlUtil.expandQName(def, XmlUtil.getAttribute(inRet, "message")));
            shf.setPart(XmlUtil.getAttribute(inRet, "part"));
            shf.setUse(XmlUtil.getAttribute(inRet, "use"));
            shf.setEncodingStyles(
                    XmlUtil.toList(XmlUtil.getAttribute(inRet, "encodingStyle")));
            shf.setNamespaceURI(XmlUtil.getAttribute(inRet, "namespace"));

            // When present, required gives TRUE only for "true" in any case and FALSE for any
            // other text. When absent, required stays unset.
            if (inRet.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")) {
                shf.setRequired(
                        new Boolean(inRet.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
            }

            ret.addSOAPHeaderFault(shf);
        }

        if (el.hasAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")) {
            ret.setRequired(
                    new Boolean(el.getAttributeNS("http://schemas.xmlsoap.org/wsdl/", "required")));
        }

        return ret;
    }
}
