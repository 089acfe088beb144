package com.garnetor.wsdl.util;

import com.garnetor.Namespaces;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.transport.client.Endpoint;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * DOM and text helpers of the WSDL reader, writer and extension serializers, and the QNames of
 * the WSDL elements and of the soap, soap12, http, mime and java extension elements.
 */
public class XmlUtil {

    private static final String NS_WSDL = "http://schemas.xmlsoap.org/wsdl/";
    private static final String NS_SOAP = "http://schemas.xmlsoap.org/wsdl/soap/";
    private static final String NS_SOAP12 = "http://schemas.xmlsoap.org/wsdl/soap12/";
    private static final String NS_HTTP = "http://schemas.xmlsoap.org/wsdl/http/";
    private static final String NS_MIME = "http://schemas.xmlsoap.org/wsdl/mime/";
    private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    public static final QName DEFINITIONS_QNAME = new QName(NS_WSDL, "definitions");
    public static final QName DOCUMENTATION_QNAME = new QName(NS_WSDL, "documentation");
    public static final QName IMPORT_QNAME = new QName(NS_WSDL, "import");
    public static final QName TYPES_QNAME = new QName(NS_WSDL, "types");
    public static final QName MESSAGE_QNAME = new QName(NS_WSDL, "message");
    public static final QName PART_QNAME = new QName(NS_WSDL, "part");
    public static final QName PORTTYPE_QNAME = new QName(NS_WSDL, "portType");
    public static final QName OPERATION_QNAME = new QName(NS_WSDL, "operation");
    public static final QName INPUT_QNAME = new QName(NS_WSDL, "input");
    public static final QName OUTPUT_QNAME = new QName(NS_WSDL, "output");
    public static final QName FAULT_QNAME = new QName(NS_WSDL, "fault");
    public static final QName BINDING_QNAME = new QName(NS_WSDL, "binding");
    public static final QName SERVICE_QNAME = new QName(NS_WSDL, "service");
    public static final QName PORT_QNAME = new QName(NS_WSDL, "port");

    public static final QName SOAPADDRESS_QNAME = new QName(NS_SOAP, "address");
    public static final QName SOAPBINDING_QNAME = new QName(NS_SOAP, "binding");
    public static final QName SOAPBODY_QNAME = new QName(NS_SOAP, "body");
    public static final QName SOAPFAULT_QNAME = new QName(NS_SOAP, "fault");
    public static final QName SOAPHEADER_QNAME = new QName(NS_SOAP, "header");
    public static final QName SOAPHEADERFAULT_QNAME = new QName(NS_SOAP, "headerfault");
    public static final QName SOAPOPERATION_QNAME = new QName(NS_SOAP, "operation");

    public static final QName SOAP12_ADDRESS_QNAME = new QName(NS_SOAP12, "address");
    public static final QName SOAP12_BINDING_QNAME = new QName(NS_SOAP12, "binding");
    public static final QName SOAP12_BODY_QNAME = new QName(NS_SOAP12, "body");
    public static final QName SOAP12_FAULT_QNAME = new QName(NS_SOAP12, "fault");
    public static final QName SOAP12_HEADER_QNAME = new QName(NS_SOAP12, "header");
    public static final QName SOAP12_HEADERFAULT_QNAME = new QName(NS_SOAP12, "headerfault");
    public static final QName SOAP12_OPERATION_QNAME = new QName(NS_SOAP12, "operation");

    public static final QName HTTPADDRESS_QNAME = new QName(NS_HTTP, "address");
    public static final QName HTTPBINDING_QNAME = new QName(NS_HTTP, "binding");
    public static final QName HTTPOPERATION_QNAME = new QName(NS_HTTP, "operation");
    public static final QName HTTPURLENCODED_QNAME = new QName(NS_HTTP, "urlEncoded");
    public static final QName HTTPURLREPLACEMENT_QNAME = new QName(NS_HTTP, "urlReplacement");

    public static final QName MIMECONTENT_QNAME = new QName(NS_MIME, "content");
    public static final QName MIMEMIMEXML_QNAME = new QName(NS_MIME, "mimeXml");
    public static final QName MIMEMULTIPARTRELATED_QNAME = new QName(NS_MIME, "multipartRelated");
    public static final QName MIMEPART_QNAME = new QName(NS_MIME, "part");

    public static final QName JAVAOPERATION_QNAME = new QName("http://ixretia.com/mapping/", "java-operation");

    /**
     * Resolves uri against contextURI, without "." and ".." segments; a null context takes uri as
     * absolute.
     */
    public static Endpoint createEndpoint(String contextURI, String uri) throws MalformedURLException {
        if (contextURI == null)
            return new Endpoint(uri);
        return SchemaParserImpl.normalizeEndpoint(new Endpoint(new Endpoint(contextURI), uri));
    }

    /**
     * Returns the value of a required attribute; a missing one is an INVALID_WSDL.
     */
    public static String checkAttribute(Element el, String name) throws WSDLException {
        String value = getAttribute(el, name);
        if (value == null)
            throw new WSDLException(WSDLException.INVALID_WSDL,
                "Attribute '" + name + "' missing in <" + el.getNodeName() + ">");
        return value;
    }

    /**
     * Returns the value of an unqualified attribute, or null when it is absent.
     */
    public static String getAttribute(Element el, String name) {
        Attr attr = el.getAttributeNode(name);
        return attr == null ? null : attr.getValue();
    }

    public static Element getFirstChildElement(Element el) {
        return nextElement(el.getFirstChild());
    }

    public static Element getNextElementSibling(Element el) {
        return nextElement(el.getNextSibling());
    }

    private static Element nextElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
            node = node.getNextSibling();
        return (Element) node;
    }

    /**
     * True when el is not null and has the namespace and local name of qname.
     */
    public static boolean testElementName(Element el, QName qname) {
        if (el == null)
            return false;
        String ns = el.getNamespaceURI() == null ? "" : el.getNamespaceURI();
        return ns.equals(qname.getNamespaceURI()) && qname.getLocalPart().equals(el.getLocalName());
    }

    public static void checkElementName(Element el, QName qname) throws WSDLException {
        if (!testElementName(el, qname))
            throw new WSDLException(WSDLException.INVALID_WSDL, "Expected element '" + qname + "'"
                + (el == null ? "." : ", found '{" + el.getNamespaceURI() + "}" + el.getLocalName() + "'."));
    }

    /**
     * Expands a prefixed name with the namespace declarations in scope at ctx.
     */
    public static QName expandQName(Element ctx, String prefixed) throws WSDLException {
        if (prefixed == null)
            return null;
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? null : prefixed.substring(0, colon);
        String ns = ctx.lookupNamespaceURI(prefix);
        if (ns == null && prefix != null)
            throw new WSDLException(WSDLException.INVALID_WSDL,
                "Prefix '" + prefix + "' of '" + prefixed + "' is not declared.");
        return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
    }

    /**
     * Expands a prefixed name with the namespace declarations of the definition.
     */
    public static QName expandQName(Definition def, String prefixed) throws WSDLException {
        if (prefixed == null)
            return null;
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? "" : prefixed.substring(0, colon);
        String ns = def.getNamespace(prefix);
        if (ns == null && colon >= 0)
            throw new WSDLException(WSDLException.INVALID_WSDL,
                "Prefix '" + prefix + "' of '" + prefixed + "' is not declared.");
        return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
    }

    /**
     * Splits a whitespace separated list; null gives null.
     */
    public static List toList(String value) {
        if (value == null)
            return null;
        List list = new ArrayList();
        StringTokenizer st = new StringTokenizer(value);
        while (st.hasMoreTokens())
            list.add(st.nextToken());
        return list;
    }

    /**
     * Returns the prefix the definition declares for nsURI followed by a colon, or "" for the
     * default namespace. A namespace not declared yet is declared on the definition, with its
     * well-known prefix when that is free, else with a generated one; WSDLWriterImpl writes the
     * declarations after the body for this.
     */
    public static String getPrefix(Definition def, String nsURI) {
        String prefix = def.getPrefix(nsURI);
        if (prefix == null && nsURI != null && nsURI.length() > 0) {
            prefix = (String) Namespaces.wellKnownNS.get(nsURI);
            for (int i = 1; prefix == null || def.getNamespace(prefix) != null; i++)
                prefix = "xns" + i;
            def.addNamespace(prefix, nsURI);
        }
        return (prefix == null || prefix.length() == 0) ? "" : prefix + ":";
    }

    /**
     * Returns " name='value'", or "" for a null value.
     */
    public static String printAttr(String name, String value) {
        if (value == null)
            return "";
        StringBuffer sb = new StringBuffer(" ").append(name).append("='");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.append('\'').toString();
    }

    /**
     * Writes a list as a space separated value.
     */
    public static String printAttr(String name, List values) {
        if (values == null)
            return "";
        StringBuffer sb = new StringBuffer();
        for (Iterator i = values.iterator(); i.hasNext();) {
            sb.append(i.next());
            if (i.hasNext())
                sb.append(' ');
        }
        return printAttr(name, sb.toString());
    }

    public static String printAttr(String name, Boolean value) {
        return value == null ? "" : printAttr(name, value.toString());
    }

    /**
     * Returns the prefixed form of qname with the definition's prefixes, or null for null.
     */
    public static String toAttr(Definition def, QName qname) {
        if (qname == null)
            return null;
        return getPrefix(def, qname.getNamespaceURI()) + qname.getLocalPart();
    }

    /**
     * Returns a deep copy of el that itself declares every namespace declared on its ancestors,
     * so that it can be written alone.
     */
    public static Element smarterCloneElement(Definition def, Element el) {
        Element clone = (Element) el.cloneNode(true);
        for (Node n = el.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode()) {
            NamedNodeMap attrs = n.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Attr attr = (Attr) attrs.item(i);
                String name = attr.getName();
                if ((name.equals("xmlns") || name.startsWith("xmlns:")) && !clone.hasAttribute(name))
                    clone.setAttributeNS(NS_XMLNS, name, attr.getValue());
            }
        }
        return clone;
    }
}
