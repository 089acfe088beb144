/*
 * Reads and writes the fault fields straight in the DOM of a SOAP message, choosing element names
 * by the message's SOAP version on each call. Getters never create elements and give null when one
 * on the path is missing; setters make every missing element on the path through child with create
 * set. Fault codes are QNames stored as prefix:local text, with a namespace declaration added to
 * the element when no prefix for it is in scope.
 */
package com.garnetor.soap;

import com.garnetor.xml.Element2Tokenizer;

import java.util.List;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.Tokenizer;
import org.garnetor.xmlrpc.Fault;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Fault element of a SOAP 1.1 message (faultcode, faultstring, faultactor, detail) or of a
 * SOAP 1.2 one (Code with its Subcodes, Reason, Node, Role, Detail).
 */
class SOAPFault implements Fault {

    private SOAPMessage message;

    private Element fault;

    SOAPFault(SOAPMessage message, Element fault) {
        this.message = message;
        this.fault = fault;
    }

    private boolean soap12() {
        return message.isSOAP12();
    }

    /**
     * The child of the parent with the name (in the envelope namespace for SOAP 1.2, unqualified for
     * 1.1), made when create is set.
     */
    private Element child(Element parent, String name, boolean create) {
        // Matches the local name only, whatever the namespace, and takes the first match.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        if (!create) {
            return null;
        }
        Element e = soap12() ? message.getDocument().createElementNS(message.getEnvelopeNamespace(), "env:" + name)
                : message.getDocument().createElementNS(null, name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Null passes through, so getters can chain on a missing element.
     */
    private static String text(Element e) {
        return e == null ? null : e.getTextContent().trim();
    }

    private static void setText(Element e, String text) {
        // Null is written as empty text, which removes the old children but keeps the element.
        e.setTextContent(text == null ? "" : text);
    }

    /**
     * A code without a namespace is written bare; otherwise a prefix in scope is reused, or a new
     * one named fc plus the element's attribute count, e.g. fc0 on an element with no attributes,
     * is declared on the element.
     */
    private String toText(Element e, QName value) {
        String ns = value.getNamespaceURI();
        if (ns == null || ns.length() == 0) {
            return value.getLocalPart();
        }
        String prefix = e.lookupPrefix(ns);
        if (prefix == null) {
            prefix = "fc" + e.getAttributes().getLength();
            e.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + prefix, ns);
        }
        return prefix + ":" + value.getLocalPart();
    }

    /**
     * Text without a colon looks up the default namespace, and colon -1 makes substring(0) the
     * whole text; a prefix that doesn't resolve gives the empty namespace.
     */
    private static QName toQName(Element e) {
        String text = text(e);
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String prefix = colon < 0 ? null : text.substring(0, colon);
        String ns = e.lookupNamespaceURI(prefix);
        return new QName(ns == null ? "" : ns, text.substring(colon + 1));
    }

    /**
     * The child of the child, or null when either is missing.
     */
    private Element grandchild(String name, String childName) {
        Element e = child(fault, name, false);
        return e == null ? null : child(e, childName, false);
    }

    public QName getFaultCode() {
        return toQName(soap12() ? grandchild("Code", "Value") : child(fault, "faultcode", false));
    }

    public void setFaultCode(QName code) {
        // For SOAP 1.2 the code lives in Code/Value, and both are made when absent.
        Element e = soap12() ? child(child(fault, "Code", true), "Value", true) : child(fault, "faultcode", true);
        setText(e, toText(e, code));
    }

    public String getFaultString() {
        return text(soap12() ? grandchild("Reason", "Text") : child(fault, "faultstring", false));
    }

    /**
     * setFaultString and setFaultReason hand off to each other by version, each doing the work for
     * one version, so the pair can't loop.
     */
    public void setFaultString(String faultString) {
        if (soap12()) {
            setFaultReason(faultString);
        } else {
            setText(child(fault, "faultstring", true), faultString);
        }
    }

    public String getFaultActor() {
        return text(child(fault, soap12() ? "Role" : "faultactor", false));
    }

    public void setFaultReason(String reason) {
        if (!soap12()) {
            setFaultString(reason);
            return;
        }
        Element text = child(child(fault, "Reason", true), "Text", true);
        // xml:lang is set to en on each write, replacing an earlier value.
        text.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:lang", "en");
        setText(text, reason);
    }

    /**
     * For SOAP 1.1 this does nothing; for 1.2 it walks to the deepest Subcode, so each call nests
     * one level further, as in Code/Subcode/Subcode/Value.
     */
    public void addFaultSubcode(QName subcode) {
        if (!soap12()) {
            return;
        }
        Element parent = child(fault, "Code", true);
        for (Element sub = child(parent, "Subcode", false); sub != null; sub = child(parent, "Subcode", false)) {
            parent = sub;
        }
        Element value = child(child(parent, "Subcode", true), "Value", true);
        setText(value, toText(value, subcode));
    }

    public void setFaultRole(String role) {
        setText(child(fault, soap12() ? "Role" : "faultactor", true), role);
    }

    public void setFaultNode(String node) {
        // SOAP 1.1 has no Node element, so the call does nothing there.
        if (soap12()) {
            setText(child(fault, "Node", true), node);
        }
    }

    public TokenWriter getDetailTokenWriter() {
        // The detail element is made on this call even if nothing is written to it later.
        return message.new ElementWriter(child(fault, soap12() ? "Detail" : "detail", true));
    }

    /**
     * Stands on the first element in the detail.
     */
    public Tokenizer getDetailTokenizer() {
        Element detail = child(fault, soap12() ? "Detail" : "detail", false);
        if (detail == null) {
            return null;
        }
        // Only the first child element of the detail is tokenized; a detail without elements gives
        // null just as a missing one does.
        List elements = SOAPMessage.getChildElements(detail);
        return elements.isEmpty() ? null : new Element2Tokenizer((Element) elements.get(0));
    }
}
