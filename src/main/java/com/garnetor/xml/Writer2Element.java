/*
 * Builds DOM elements from a stream of enter, writeAttribute, writeContent and leave calls. Each
 * entered element is pushed as a State on a stack, and its node is created only in flush. Flush
 * runs when a child is entered, text is written or the element is left, so attributes and
 * namespace bindings set before then land on the node. A created node is appended to its parent's
 * node, or to the root list when nothing encloses it. Namespaces without a visible binding get
 * generated ns<n> prefixes declared on the current element.
 */
package com.garnetor.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *
 * This TokenWriter writes into DOM nodes.
 * Prefixes for namespaces that were not declared are generated automatically.
 */
@SuppressWarnings({"unchecked", "rawtypes", "UseOfObsoleteCollectionType"})
public class Writer2Element implements TokenWriter
{
	
	// Top-level nodes in creation order; getRootElements returns this list itself.
	private ArrayList rootElements = new ArrayList();
	
	// Per-element record: name, pending attributes and prefix bindings until flush, then the
	// created node in el.
	private static class State
	{
            String namespace, name;
            /**
             * NOT_FILLED until flush has created el, then WRITTEN_HEADER; flush does nothing for a
             * state already written.
             */
            int state;

            Map namespaceToPrefixMap;
            Map attributes;
            Element el;

            State(String namespaceURI, String localPart)
            {
                namespace = namespaceURI;
                name = localPart;
                state = NOT_FILLED;
            }

	}

	
	
	private final static int NOT_FILLED = 0,
		WRITTEN_HEADER = 1;
	
	
	// Open elements, outermost first; getState(0) is the innermost.
	private ArrayList states = new ArrayList();
	
	
	private Document document;
	// Shared counter for generated prefixes, so ns0, ns1 and so on are not reused across elements.
	private int nextPrefix;
	
	public Writer2Element(Document doc)
	{
		document = doc;
	}
	
	// Treats an existing element as already written, so entered children are appended to it rather
	// than recreated; leaving it adds it to the root list.
	public Writer2Element(Element top, Document doc)
	{
		document = doc;
		State ret = new State(top.getNamespaceURI(), top.getLocalName());
		ret.state = WRITTEN_HEADER;
		ret.el = top;
		states.add(ret);
	}
	
	// Counts from the innermost state: with three states, offset 0 gives index 2, offset 1 index
	// 1, and offset 3 gives null.
	private State getState(int offset)
	{
		int s = states.size();
		s = s - offset - 1;
		if (s >= 0)
		{
			return (State) states.get(s);
		}
		return null;
	}
	
	private State enterState(String namespaceURI, String localPart) throws IOException
	{
		// Flushes the enclosing element first, so its node exists before the child's flush appends
		// to it.
		flush();
	
		State ret = new State(namespaceURI, localPart);
		states.add(ret);
		return ret;
	}
	
	private State leaveState() throws IOException
	{
		// Flushing before popping creates the node of an element that got no child or text.
		flush();

		State ret = getState(0);
		
		states.remove(states.size()-1);
		// se il current era l'elemento principale, lo aggiungiamo alla lista di root.
		if (states.size() == 0 && !rootElements.contains(ret.el))
		{
			// The contains check skips nodes that flush already added as roots, so only an element
			// handed to the constructor is added here.
			rootElements.add(ret.el);
		}
		return ret;
	}
	
	private int lastState()
	{
		return states.size();
	}
	
	public final void flush() throws IOException
	{
		State s = getState(0);
		
		if (s == null)
			return;
		
		if (!(s.state == NOT_FILLED))
		{
			return;
		}
		
		State s1 = getState(1);
		
		String prefix;
		// A null or empty namespace gives an unprefixed name; otherwise the prefix is looked up,
		// which may bind a new one on this element.
		if (s.namespace != null && !(s.namespace.equals("")))
		{
			prefix = getPrefixForNamespace(s.namespace);
			// An empty prefix means the namespace is bound as default, so the plain local name is
			// used.
			if ("".equals(prefix))
				s.el = document.createElement(s.name);
			else
				s.el = document.createElement(prefix+":"+s.name);
		}
		else
		{
			s.el = document.createElement(s.name);
		}
		
		if (s1 != null)
		{
			s1.el.appendChild(s.el);
		}
		else
		{
			rootElements.add(s.el);
		}
		
		
		// HashMap order decides the order of setAttribute calls; a repeated name and namespace
		// keeps only the last value.
		if (s.attributes != null)
		{
			java.util.Iterator i = s.attributes.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry) i.next();
				QName name = (QName) e.getKey();
				String value = (String) e.getValue();
				if (name.getNamespaceURI() != null && !(name.getNamespaceURI().equals("")))
				{
					prefix = getPrefixForNamespace(name.getNamespaceURI());
					if ("".equals(prefix))
					{
						// The default namespace does not apply to attributes, so a prefix is declared here.
						prefix = "ns"+ nextPrefix;
						nextPrefix++;
						s.el.setAttribute("xmlns:"+prefix, name.getNamespaceURI());
					}
					s.el.setAttribute(prefix+":"+name.getLocalPart(), value);
				}
				else
				{
					s.el.setAttribute(name.getLocalPart(), value);
				}
			}
		}
		// Runs after the attribute loop so prefixes generated there are declared too.
		if (s.namespaceToPrefixMap != null)
		{
			java.util.Iterator i = s.namespaceToPrefixMap.entrySet().iterator();
			while (i.hasNext())
			{
				Map.Entry e = (Map.Entry) i.next();
				String namespaceURI = (String) e.getKey();
				prefix = (String) e.getValue();
				if (prefix.equals(""))
					s.el.setAttribute("xmlns", namespaceURI);
				else
					s.el.setAttribute("xmlns:"+prefix, namespaceURI);
			}
		}
		s.state = WRITTEN_HEADER;
	}
	
    public void enter(String namespace, String name) throws IOException, IllegalStateException
	{
		enterState(namespace, name);
	}
	
    // Only collects the value; it reaches the node when flush runs, so it has to come before any
    // child or text of the element.
    public void writeAttribute(String namespace, String name, String value) throws IOException, IllegalStateException
	{
		State s = getState(0);
		
		if (s.attributes == null)
		{
			s.attributes = new HashMap(19);
		}
		
		s.attributes.put(new QName(namespace, name), value);
	}
    
    public void writeXmlAttribute(String name, String value) throws IOException, IllegalStateException
    {
        throw new UnsupportedOperationException("Not supported");
    }
	
    public void writeContent(String content) throws IOException, IllegalStateException
	{
		// Creates the current node first; with no entered element getState(0) is null and this
		// call fails.
		flush();
		
		State s = getState(0);
		
		s.el.appendChild(document.createTextNode(content));	
	}
	
    public void leave() throws IOException, IllegalStateException
	{
		leaveState();
	}

    public String getPrefixForNamespace(String namespace) throws IOException, IllegalStateException
	{
		// cerca nelle varie tabelle di prefissi.
		// se non c'e' lo aggiunge.
		for (int i = lastState() - 1; i >= 0; i--)
		{
			// Scans from the outermost element inward, accepting a binding only if no deeper
			// element has given that prefix to another namespace.
			State s = getState(i);
			if (s.namespaceToPrefixMap != null)
			{
				String prefix = null;
				prefix = (String) s.namespaceToPrefixMap.get(namespace);
				if (prefix != null && !isShadowed(prefix, namespace, i))
					return prefix;
			}
		}
		String prefix;
		// No usable binding: a new ns<n> prefix is bound on the innermost element and declared
		// when it is flushed.
		prefix = "ns"+ nextPrefix;
		nextPrefix++;
		setPrefixForNamespace(prefix, namespace);
		return prefix;
	}
	// True if an element nested deeper than the one at offset outer binds prefix to another namespace.
	private boolean isShadowed(String prefix, String namespace, int outer)
	{
		// Offsets below outer are the elements nested inside it.
		for (int j = 0; j < outer; j++)
		{
			Map m = getState(j).namespaceToPrefixMap;
			if (m != null && m.containsValue(prefix) && !prefix.equals(m.get(namespace)))
				return true;
		}
		return false;
	}
    public void setPrefixForNamespace(String prefix, String namespace) throws IOException, IllegalStateException
	{
		State s = getState(0);
		
		// A null prefix binds the namespace as default, written later as a plain xmlns attribute.
		if (prefix == null)
			prefix = "";
		
		if (s.namespaceToPrefixMap == null)
			s.namespaceToPrefixMap = new HashMap(19);
		

		s.namespaceToPrefixMap.put(namespace, prefix);
	}
	
	public List getRootElements()
	{
		return rootElements;
	}
	
}
