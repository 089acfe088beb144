/*
 * Converts between xs:attribute elements and Attribute objects. parse works out the qualified name
 * from form, attributeFormDefault and topLevel. It then returns an already defined top-level
 * attribute, builds a definition through parseDefinition, or wraps a ref. Afterwards it copies
 * facets and namespace prefixes and falls back to a default type when neither a type nor a
 * reference was found. write emits either a ref, or a name with a type QName or an inline
 * anonymous type, and always sets a form facet on non-ref attributes before writing facets.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class AttributeParser {

    /**
     * Fallback type name, the XML Schema string type, used by parse when the attribute ends up
     * with neither a type nor a referenced construct.
     */
    private final static QName ANYSIMPLETYPE_QNAME = new QName("http://www.w3.org/2001/XMLSchema", "string");

    public static Attribute parse(Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
            throws SchemaException {
        Attribute ret = null;
        String localName = ElementHelper.getAttributeNS(el, null, "name");
        String ref = ElementHelper.getAttributeNS(el, null, "ref");
        if (localName != null) {
            if (ref != null) {
                throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el));
            }
            String tn = null;

            String form = ElementHelper.getAttribute(el, "form");
            // The target namespace is used when attributeFormDefault is set, form is "qualified",
            // or the attribute is top level. form="unqualified" overrides the default; a
            // local "id" with no form and the default off gets no namespace.
            if ((params.attributeFormDefault && !"unqualified".equals(form)) || "qualified".equals(form) || topLevel) {
                tn = params.targetNamespace;
            }

            QName name = new QName(tn, localName);

            // Reusing the defined attribute returns early, which skips the facet, namespace and
            // default-type steps below.
            if (topLevel && parser.isDefinedAttribute(name)) {
                return parser.getAttribute(name, false);
            } else {
                ret = parseDefinition(name, el, parser, params, topLevel);
            }
        } else if (ref != null) {
            // A ref yields an unnamed Attribute that only points at the referenced one, looked up
            // by the ref value resolved to a QName against the element.
            ret = new Attribute();
            ret.setReferencedConstruct(parser.getAttribute(ElementHelper.getQName(el, ref), false));
        } else {
            throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el));
        }

        // fill facets
        Helper.fillFacets(el, ret, parser.isParsingFacets());

        // set namespaces
        if (topLevel) {
            // top level attribute's prefix <-> mappings are inherited
            // by nested defs
            ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
        } else {
            ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
        }

        // Applies only when parseDefinition produced no type and there is no reference.
        if (ret.getType() == null && ret.getReferencedConstruct() == null) {
            ret.setType(parser.getSchemaType(ANYSIMPLETYPE_QNAME, false));
        }

        return ret;
    }

    private static Attribute parseDefinition(QName name, Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
            throws SchemaException {
        Attribute returnedAttr;
        // Top-level definitions are obtained from the parser with the flag true; local ones are
        // new objects carrying the computed name.
        if (topLevel) {
            returnedAttr = parser.getAttribute(name, true);
        } else {
            returnedAttr = new Attribute(name);
        }

        String type = ElementHelper.getAttributeNS(el, null, "type");
        Element simpleType = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");
        // The type comes from at most one source: a type attribute, an inline simpleType child,
        // or, when both are absent, Constants.ANY_SIMPLE_TYPE.
        if (type != null && simpleType != null) {
            throw new SchemaException("Attribute's type should be defined using attribute <type> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));
        }

        Type typeType;
        if (type != null) {
            typeType = parser.getSchemaType(ElementHelper.getQName(el, type), false);
        } else if (simpleType != null) {
            // An inline simpleType becomes an unnamed Type whose parent is set to this attribute.
            typeType = new Type();
            SimpleTypeParser.parse(typeType, simpleType, parser, params, false);
            typeType.setParent(returnedAttr);
        } else {
            typeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
        }
        returnedAttr.setType(typeType);

        return returnedAttr;
    }

    public static void write(TokenWriter writer, Attribute[] attributes, Set importedNamespaces) throws IOException, SchemaException {
        if (attributes == null) {
            return;
        }

        for (int i = 0; i < attributes.length; i++) {
            write(writer, attributes[i], importedNamespaces);
        }
    }

    public static void write(TokenWriter writer, Attribute attr, Set importedNamespaces) throws IOException, SchemaException {
        writer.enter("http://www.w3.org/2001/XMLSchema", "attribute");

        Attribute ref = (Attribute) attr.getReferencedConstruct();
        QName name = attr.getName();
        // The form facet is derived from the name's namespace and overwrites any form facet read
        // at parse time. For example, QName(null, "id") has namespace "" and is written
        // form="unqualified", while a name in the target namespace gets "qualified". Writing
        // therefore modifies the attribute's facets, and creates the map when it is absent.
        if (ref == null) {
            Map facets = attr.getFacets();
            if (facets == null) {
                facets = new HashMap(7);
                attr.setFacets(facets);
            }
            if (name != null && name.getNamespaceURI().equals("")) {
                facets.put(new QName(null, "form"), "unqualified");
            } else {
                facets.put(new QName(null, "form"), "qualified");
            }
        }
        Helper.writeNamespacesAndFacets(writer, attr, importedNamespaces);

        if (ref != null) {
            Helper.writeQNameAttribute(writer, null, "ref", ref.getName());
            importedNamespaces.add(ref.getName().getNamespaceURI());
        } else {
            // Named types are referenced by QName; an unnamed type is written inline as a child
            // through TypeParser.
            writer.writeAttribute(null, "name", attr.getName().getLocalPart());
            Type type = attr.getType();
            if (type != null) {
                if (type.getName() != null) {
                    Helper.writeQNameAttribute(writer, null, "type", type.getName());
                } else {
                    TypeParser.write(writer, type, importedNamespaces);
                }
            }
        }

        writer.leave();
    }
}
