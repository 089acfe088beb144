package com.garnetor.xml.schema.parser.schema1999;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;
import com.garnetor.xml.schema.parser.Schema2001ElementParser;

import java.util.Iterator;
import java.util.Map;

import org.garnetor.transport.client.Endpoint;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Parses a schema of the 1999 XML Schema namespace: a copy of it is moved into the 2001 namespace
 * and parsed as a 2001 schema.
 */
public class Schema1999ElementParser {
    private static final String XSD_1999 = "http://www.w3.org/1999/XMLSchema";
    private static final String XSD_2001 = "http://www.w3.org/2001/XMLSchema";

    public static void parse(
            Element schemaElement,
            SchemaParserImpl parser,
            Endpoint baseLocation,
            String defaultTargetNamespace,
            Schema schema)
            throws SchemaException {
        Element copy = (Element) schemaElement.cloneNode(true);
        // The copy has no parent, so the prefixes declared around the original are declared on it.
        Map namespaces = ElementHelper.getAllNamespaces(schemaElement, null);
        for (Iterator i = namespaces.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry) i.next();
            String prefix = (String) e.getKey();
            String qname = "".equals(prefix) ? "xmlns" : "xmlns:" + prefix;
            if (!copy.hasAttribute(qname)) {
                copy.setAttributeNS("http://www.w3.org/2000/xmlns/", qname, (String) e.getValue());
            }
        }
        Schema2001ElementParser.parse(
                (Element) to2001(copy), parser, baseLocation, defaultTargetNamespace, schema);
    }

    /**
     * Renames the elements of the 1999 namespace and rebinds its prefixes to the 2001 namespace.
     */
    private static Node to2001(Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            return node;
        }
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            if ("http://www.w3.org/2000/xmlns/".equals(attr.getNamespaceURI()) && XSD_1999.equals(attr.getValue())) {
                attr.setValue(XSD_2001);
            }
        }
        if (XSD_1999.equals(node.getNamespaceURI())) {
            node = node.getOwnerDocument().renameNode(node, XSD_2001, node.getNodeName());
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            child = to2001(child);
        }
        return node;
    }
}
