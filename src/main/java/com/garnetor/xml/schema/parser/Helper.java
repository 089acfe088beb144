/*
 * Shared routines for the schema parsers. While reading, fillFacets and setMinMaxOccurs copy a DOM
 * element's attributes onto a construct, and fillJavaType reads a java-type annotation.
 * writeConstruct dispatches to the group, type or element writer. Those writers call
 * writeNamespacesAndFacets to register prefixes and emit facets, then writeQNameAttribute, which
 * depends on the prefixes registered that way.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;
import com.garnetor.xml.schema.util.XMLSchemaUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.RepeatableSchemaConstruct;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Helper {
    public static void fillFacets(Element element, SchemaConstruct fillTo, boolean fillAllFacets) {
	NamedNodeMap attrs = element.getAttributes();

	int attrCount = attrs.getLength();
	Map facets = fillTo.getFacets();

	for (int i = 0; i < attrCount; i++) {
	    Attr attr = (Attr) attrs.item(i);
	    String locName = attr.getLocalName();
	    // Attributes from a non-namespace-aware DOM have a null local name, so the qualified name
	    // is used instead.
	    if (locName == null) {
		locName = attr.getName();
	    }
	    QName attrName = new QName(attr.getNamespaceURI(), locName);

            // all attributes become facets on request, otherwise only the array type attributes
	    if (fillAllFacets 
                || attrName.equals(XMLSchemaUtil.SOAPENC_ARRAYTYPE)
                || attrName.equals(XMLSchemaUtil.WSDL_ARRAYTYPE)) {
		// The map is created only when a first attribute qualifies; a construct that already has
		// facets keeps them and gains entries. Example: an element with 3 attributes gets a
		// HashMap of capacity 11, and one with 6 attributes gets capacity 23.
		if (facets == null) {
		    if (attrCount < 5) {
			facets = new HashMap(11);
		    } else {
			facets = new HashMap(23);
		    }
		    fillTo.setFacets(facets);
		}
		// An attribute with the same QName as an existing facet replaces its value.
		facets.put(attrName, attr.getValue());
	    }
	}
    }

    /**
     * Values go through Integer.parseInt, so any non-numeric value other than unbounded throws
     * NumberFormatException.
     */
    public static void setMinMaxOccurs(Element el, RepeatableSchemaConstruct fillTo, int minOccursDefault, int maxOccursDefault) {
	String minOccursString = ElementHelper.getAttribute(el, "minOccurs");
	if (minOccursString != null) {
	    fillTo.setMinOccurs(Integer.parseInt(minOccursString));
	} else {
	    fillTo.setMinOccurs(minOccursDefault);
	}

	String maxOccursString = ElementHelper.getAttribute(el, "maxOccurs");
	if (maxOccursString != null) {
	    // Example: maxOccurs="unbounded" gives -1 and maxOccurs="3" gives 3.
	    if ("unbounded".equals(maxOccursString)) {
		fillTo.setMaxOccurs(-1);
	    } else {
		fillTo.setMaxOccurs(Integer.parseInt(maxOccursString));
	    }
	} else {
	    fillTo.setMaxOccurs(maxOccursDefault);
	}
    }

    /**
     * Writes a schema construct (group, type or element) into a writer
     * @param writer
     * @param construct
     * @param importedNamespaces
     * @throws IOException
     * @throws SchemaException
     */
    public static void writeConstruct(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces) throws IOException, SchemaException{
        // A Type of kind GROUP goes to GroupParser, any other Type to TypeParser, and a Member to
        // ElementParser as a local declaration; other construct types write nothing.
        if(construct.getConstructType() == SchemaConstruct.ConstructType.TYPE) {
            Type t = (Type) construct;
            if(t.getKind() == Type.GROUP) {
                GroupParser.write(writer, t, importedNamespaces);
            } else {
                TypeParser.write(writer, t, importedNamespaces);
            }
        }
        else if(construct.getConstructType() == SchemaConstruct.ConstructType.MEMBER) {
            ElementParser.write(writer, (Member)construct, importedNamespaces);
        }
    }

    /**
     * Prefixes are registered on the writer before any facet attribute is written, so QName
     * attributes written afterwards can find them.
     */
    public static void writeNamespacesAndFacets(TokenWriter writer, SchemaConstruct construct, Set importedNamespaces) throws IOException, SchemaException {
        /*
         * facets -> attributes
         */
        Map facets = construct.getFacets();
        /* prefixes declaration */
        Map prefix2namespace = construct.getPrefixNamespaceMapping();
        if (prefix2namespace != null) {
            Iterator i = prefix2namespace.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                String prefix = (String) entry.getKey();
                String ns = (String) entry.getValue();

                // A non-null prefix is set only when the writer does not already use it for that
                // namespace; a null prefix is passed to the writer only when the namespace already
                // has a prefix there.
                if (prefix!=null) {
                    if (!prefix.equals(writer.getPrefixForNamespace(ns))) {
                        writer.setPrefixForNamespace(prefix, ns);
                    }
                } else {
                    if (writer.getPrefixForNamespace(ns)!=null) {
                        writer.setPrefixForNamespace(prefix, ns);
                    }
                }
            }
        }

        if (facets == null) {
            return;
        }
        Iterator i = facets.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry entry = (Map.Entry) i.next();

            QName name = (QName) entry.getKey();
            Object rawValue = entry.getValue();
            if(rawValue instanceof String) {
                String value = (String)rawValue;
                // TODO: how to make difference between XML Schema
                // facets and inner (parser used) facets?

                String localPart = name.getLocalPart();

                // base, type and ref hold QName values that callers write through
                // writeQNameAttribute, so they are not copied here; non-String facet values are
                // skipped as well.
                if (localPart.equals("base") || localPart.equals("type") || localPart.equals("ref")) {
                    continue;
                }
                writer.writeAttribute(name.getNamespaceURI(), localPart, value);
            }
        }
    }

    /**
     * The value is written as prefix:localPart, using the prefix the writer currently maps to the
     * value's namespace.
     */
    public static void writeQNameAttribute(TokenWriter writer, String namespaceURI, String name, QName value) throws IOException {
        String prefix = writer.getPrefixForNamespace(value.getNamespaceURI());
        writer.writeAttribute(namespaceURI, name, prefix+":"+value.getLocalPart());
    }


    /**
     * Java types mappings
     */
    public static void fillJavaType(
        Element el,
        Type parseInto,
        SchemaParserImpl parser) throws SchemaException {
        // Follows the same pattern as the java-field handling in ElementParser, but for types.
        Element annotation =
            ElementHelper.getChildElementByTagName(
                el,
                "http://www.w3.org/2001/XMLSchema",
                "annotation");

        if (annotation != null) {
            Element[] appinfos =
                ElementHelper.getChildrenElementsByTagName(
                    annotation,
                    "http://www.w3.org/2001/XMLSchema",
                    "appinfo");

            // Each appinfo may contribute one java-type; a second declaration for the same Type
            // throws.
            for (int i = 0; i < appinfos.length; i++) {
                Element javaType =
                    ElementHelper.getChildElementByTagName(
                        appinfos[i],
                        "http://ixretia.com/mapping/",
                        "java-type");

                 if(javaType!=null) {
                     String javaName = ElementHelper.getAttribute(javaType, "name");

                     if(javaName==null) {
                         throw new SchemaException("Missing attribute <name> in element <java-type>. Context: " +
                                ElementHelper.getFullPath(javaType));
                     }

                     if(parseInto.getJavaTypeName()!=null) {
                         throw new SchemaException("Duplicated <java-type name=''> declaration. Context: " +
                                         ElementHelper.getFullPath(javaType));
                     }

                     parseInto.setJavaTypeName(javaName);

                     // The mapping is registered with the parser in addition to being stored on
                     // the type.
                     parser.addSchemaTypeToJavaTypeMapping(parseInto, javaName);
                 }

            }

        }
    }
}
