package com.garnetor.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.garnetor.transport.Connection;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.util.RuntimeWrappedException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Static helpers for namespace-aware DOM elements. A null namespace given for a child element
 * matches any namespace; for an attribute it means no namespace.
 */
public class ElementHelper
{
	private static final String XMLNS_NS = "http://www.w3.org/2000/xmlns/";

	/**
	 * The value of the attribute, or null when the element has none.
	 */
	public static String getAttribute(Element el, String name)
	{
		Attr a = el.getAttributeNode(name);
		return a == null ? null : a.getValue();
	}

	public static String getAttributeNS(Element el, String namespace, String localName)
	{
		Attr a = el.getAttributeNodeNS(namespace == null || namespace.length() == 0 ? null : namespace, localName);
		if (a == null && namespace == null)
		{
			a = el.getAttributeNode(localName);
		}
		return a == null ? null : a.getValue();
	}

	/**
	 * The first child element of that name, or null.
	 */
	public static Element getChildElementByTagName(Element el, String namespace, String localName)
	{
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && matches((Element) n, namespace, localName))
			{
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * All child elements of that name, in document order.
	 */
	public static Element[] getChildrenElementsByTagName(Element el, String namespace, String localName)
	{
		ArrayList ret = new ArrayList();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && matches((Element) n, namespace, localName))
			{
				ret.add(n);
			}
		}
		return (Element[]) ret.toArray(new Element[ret.size()]);
	}

	private static boolean matches(Element el, String namespace, String localName)
	{
		if (!localName(el).equals(localName))
		{
			return false;
		}
		if (namespace == null)
		{
			return true;
		}
		return namespace.equals(el.getNamespaceURI() == null ? "" : el.getNamespaceURI());
	}

	private static String localName(Node node)
	{
		String name = node.getLocalName();
		if (name == null)
		{
			name = node.getNodeName();
			name = name.substring(name.indexOf(':') + 1);
		}
		return name;
	}

	/**
	 * The element's namespace and local name.
	 */
	public static QName getTagName(Element el)
	{
		String ns = el.getNamespaceURI();
		return new QName(ns == null ? "" : ns, localName(el));
	}

	/**
	 * Expands a prefixed name with the namespaces in scope of the element; an unprefixed name
	 * takes the default namespace.
	 */
	public static QName getQName(Element el, String prefixed)
	{
		if (prefixed == null)
		{
			return null;
		}
		int colon = prefixed.indexOf(':');
		String prefix = colon < 0 ? null : prefixed.substring(0, colon);
		String ns = el.lookupNamespaceURI(prefix);
		return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
	}

	/**
	 * Adds to the map (a new one when null) the prefixes declared on the element; the default
	 * namespace has the prefix "".
	 */
	public static Map getDeclaredNamespaces(Element el, Map map)
	{
		if (map == null)
		{
			map = new HashMap();
		}
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
		{
			Node a = attrs.item(i);
			String name = a.getNodeName();
			if (XMLNS_NS.equals(a.getNamespaceURI()) || name.equals("xmlns") || name.startsWith("xmlns:"))
			{
				String prefix = name.equals("xmlns") ? "" : name.substring(6);
				if (!map.containsKey(prefix))
				{
					map.put(prefix, a.getNodeValue());
				}
			}
		}
		return map;
	}

	/**
	 * Adds to the map (a new one when null) every prefix in scope of the element; the nearest
	 * declaration of a prefix wins.
	 */
	public static Map getAllNamespaces(Element el, Map map)
	{
		for (Node n = el; n instanceof Element; n = n.getParentNode())
		{
			map = getDeclaredNamespaces((Element) n, map);
		}
		return map;
	}

	/**
	 * The element's targetNamespace attribute, else the given default.
	 */
	public static String getTargetNamespace(Element el, String defaultNamespace)
	{
		String tns = getAttribute(el, "targetNamespace");
		return tns == null ? defaultNamespace : tns;
	}

	/**
	 * The path of tag names from the document element down to the element, for messages.
	 */
	public static String getFullPath(Element el)
	{
		StringBuffer sb = new StringBuffer();
		for (Node n = el; n instanceof Element; n = n.getParentNode())
		{
			sb.insert(0, "/" + n.getNodeName());
		}
		return sb.toString();
	}

	public static Document createEmptyDocument()
	{
		return newDocumentBuilder().newDocument();
	}

	/**
	 * Reads and parses the document at the endpoint through the transports.
	 */
	public static Document loadDocument(Endpoint location) throws Exception
	{
		Connection c = location.newConnection(TransportMethod.GET);
		InputStream in = c.getInputMessage();
		try
		{
			return newDocumentBuilder().parse(in, location.toExternalForm());
		}
		finally
		{
			in.close();
		}
	}

	private static DocumentBuilder newDocumentBuilder()
	{
		try
		{
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return f.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			throw new RuntimeWrappedException("Cannot instantiate DocumentBuilder: ", e);
		}
	}
}
