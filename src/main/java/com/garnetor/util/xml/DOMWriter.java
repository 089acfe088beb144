package com.garnetor.util.xml;

import com.garnetor.util.ElementHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes DOM nodes as XML text. Pretty output puts each child element of an element without
 * text on its own line, indented by 4 more spaces. An element written on its own declares the
 * namespaces it uses from its ancestors when asked to.
 */
public class DOMWriter
{
	private static final String INDENT = "    ";

	/**
	 * Writes the document or element to the stream in the encoding, with an XML declaration; the
	 * stream is flushed and stays open.
	 */
	public static void serialize(Node node, OutputStream out, String encoding, boolean pretty) throws IOException
	{
		Writer w = new OutputStreamWriter(out, encoding);
		w.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>\n");
		w.write(serialize(node instanceof Document ? ((Document) node).getDocumentElement() : node, pretty, false, 0));
		w.write("\n");
		w.flush();
	}

	/**
	 * The whole document with an XML declaration, or a node alone.
	 */
	public static String serialize(Node node, boolean pretty)
	{
		if (node instanceof Document)
		{
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + serialize(((Document) node).getDocumentElement(), pretty, false, 0);
		}
		return serialize(node, pretty, false, 0);
	}

	public static String serialize(Element element, boolean pretty, boolean declareNamespaces)
	{
		return serialize(element, pretty, declareNamespaces, 0);
	}

	/**
	 * The element alone; its first line starts at the indent, the others at the indent plus their
	 * depth.
	 */
	public static String serialize(Node node, boolean pretty, boolean declareNamespaces, int indent)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < indent; i++)
		{
			sb.append(' ');
		}
		Map inherited = null;
		if (declareNamespaces && node.getParentNode() instanceof Element)
		{
			inherited = ElementHelper.getAllNamespaces((Element) node.getParentNode(), null);
		}
		write(node, sb, pretty, sb.toString(), new HashMap(), inherited);
		return sb.toString();
	}

	/**
	 * The content of the element (its text and child elements), or null without an element.
	 */
	public static String serializeContent(Element element, boolean pretty)
	{
		if (element == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element)
			{
				sb.append(serialize(n, pretty, true, 0));
			}
			else
			{
				write(n, sb, false, "", new HashMap(), null);
			}
		}
		return sb.toString();
	}

	/**
	 * bindings: prefix to namespace as written so far; inherited: bindings of the ancestors not
	 * written, declared on the first element that uses them.
	 */
	private static void write(Node node, StringBuffer sb, boolean pretty, String indent, Map bindings, Map inherited)
	{
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				writeElement((Element) node, sb, pretty, indent, bindings, inherited);
				break;
			case Node.TEXT_NODE:
				sb.append(escape(node.getNodeValue(), false));
				break;
			case Node.CDATA_SECTION_NODE:
				sb.append("<![CDATA[").append(node.getNodeValue()).append("]]>");
				break;
			case Node.COMMENT_NODE:
				sb.append("<!--").append(node.getNodeValue()).append("-->");
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				sb.append("<?").append(node.getNodeName()).append(' ').append(node.getNodeValue()).append("?>");
				break;
			default:
				break;
		}
	}

	private static void writeElement(Element e, StringBuffer sb, boolean pretty, String indent, Map bindings, Map inherited)
	{
		bindings = new HashMap(bindings);
		StringBuffer attrs = new StringBuffer();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
		{
			Attr a = (Attr) map.item(i);
			String name = a.getName();
			if (name.equals("xmlns") || name.startsWith("xmlns:"))
			{
				bindings.put(name.equals("xmlns") ? "" : name.substring(6), a.getValue());
			}
			attrs.append(' ').append(name).append("=\"").append(escape(a.getValue(), true)).append('"');
		}
		if (e.getLocalName() != null)
		{
			// a namespace-aware node; one made by createElement is written as named
			declare(e.getPrefix(), e.getNamespaceURI(), bindings, inherited, attrs);
		}
		for (int i = 0; i < map.getLength(); i++)
		{
			Attr a = (Attr) map.item(i);
			if (a.getPrefix() != null && !a.getName().startsWith("xmlns"))
			{
				declare(a.getPrefix(), a.getNamespaceURI(), bindings, inherited, attrs);
			}
		}
		if (inherited != null)
		{
			// prefixes used only in attribute values (such as type="xsd:string") stay resolvable
			java.util.Iterator it = inherited.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry entry = (Map.Entry) it.next();
				declare(entry.getKey().equals("") ? null : (String) entry.getKey(), (String) entry.getValue(), bindings, null, attrs);
			}
			inherited = null;
		}
		sb.append('<').append(e.getTagName()).append(attrs);
		if (e.getFirstChild() == null)
		{
			sb.append("/>");
			return;
		}
		sb.append('>');
		boolean elementsOnly = pretty;
		for (Node n = e.getFirstChild(); n != null && elementsOnly; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
			{
				elementsOnly = n.getNodeValue().trim().length() == 0;
			}
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (elementsOnly)
			{
				if (n.getNodeType() == Node.TEXT_NODE)
				{
					continue;
				}
				sb.append('\n').append(indent).append(INDENT);
			}
			write(n, sb, pretty, indent + INDENT, bindings, inherited);
		}
		if (elementsOnly)
		{
			sb.append('\n').append(indent);
		}
		sb.append("</").append(e.getTagName()).append('>');
	}

	/**
	 * Adds a declaration of the prefix when the namespace it stands for is not yet bound to it.
	 */
	private static void declare(String prefix, String namespace, Map bindings, Map inherited, StringBuffer attrs)
	{
		String key = prefix == null ? "" : prefix;
		if (namespace == null)
		{
			if (key.length() == 0 && bindings.get("") != null && ((String) bindings.get("")).length() > 0)
			{
				bindings.put("", "");
				attrs.append(" xmlns=\"\"");
			}
			return;
		}
		if (namespace.equals(bindings.get(key)))
		{
			return;
		}
		bindings.put(key, namespace);
		attrs.append(key.length() == 0 ? " xmlns" : " xmlns:" + key).append("=\"").append(escape(namespace, true)).append('"');
	}

	private static String escape(String s, boolean attribute)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append(attribute ? "&quot;" : "\"");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
