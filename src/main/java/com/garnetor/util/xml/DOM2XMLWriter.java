/*
 * Writes a DOM element tree as a series of writer calls: enter, namespace bindings, attributes,
 * content, then leave for each element, children handled recursively. Comment and
 * processing-instruction children produce no calls.
 */
package com.garnetor.util.xml;

import java.io.IOException;

import org.garnetor.xml.TokenWriter;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes a DOM element, with its attributes, text and child elements, through a TokenWriter.
 */
public class DOM2XMLWriter
{
	private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

	public static void writeElement(Element element, TokenWriter writer) throws IOException
	{
		writer.enter(element.getNamespaceURI(), localName(element));
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			// All xmlns bindings of the element reach the writer before any of its other
			// attributes is written.
			if (name.equals("xmlns") || name.startsWith("xmlns:"))
			{
				writer.setPrefixForNamespace(name.equals("xmlns") ? "" : name.substring(6), a.getValue());
			}
		}
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Attr a = (Attr) attrs.item(i);
			String name = a.getName();
			if (name.equals("xmlns") || name.startsWith("xmlns:"))
			{
				continue;
			}
			// Attributes in the xml namespace, such as xml:lang, take a call of their own without
			// a namespace argument.
			if (XML_NS.equals(a.getNamespaceURI()))
			{
				writer.writeXmlAttribute(localName(a), a.getValue());
			}
			else
			{
				writer.writeAttribute(a.getNamespaceURI(), localName(a), a.getValue());
			}
		}
		// Child elements are written recursively between this element's enter and leave calls.
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				writeElement((Element) n, writer);
			}
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				writer.writeContent(n.getNodeValue());
			}
		}
		writer.leave();
	}

	private static String localName(Node node)
	{
		// Nodes made without namespace support have no local name. The name then runs from after
		// the first colon: "a:b" gives "b". When there is no colon, indexOf is -1, so "b" stays
		// whole.
		String name = node.getLocalName();
		return name != null ? name : node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
	}
}
