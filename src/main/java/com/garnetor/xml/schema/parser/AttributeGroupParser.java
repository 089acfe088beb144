/*
 * Reads xs:attributeGroup elements into AttributeGroup objects and writes them back out through a
 * TokenWriter. parse builds a named group or a reference wrapper. It then adds nested xs:attribute
 * children through AttributeParser, and nested xs:attributeGroup children by calling itself with
 * topLevel false. The write methods mirror this: a reference group emits only a ref attribute and
 * records its namespace in importedNamespaces, while any other group emits its name, its
 * attributes and, recursively, its nested groups.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

public class AttributeGroupParser {

    public static AttributeGroup parse(Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel)
            throws SchemaException {

        AttributeGroup ret;
        // Exactly one of name and ref must be present; having both or neither raises
        // SchemaException.
        String localName = ElementHelper.getAttributeNS(el, null, "name");
        String ref = ElementHelper.getAttributeNS(el, null, "ref");

        if (localName != null) {
            if (ref != null) {
                throw new SchemaException("Expecting one of <name> or <ref> attributes, not both. Context : " + ElementHelper.getFullPath(el));
            }
            QName name = new QName(params.targetNamespace, localName);

            // A top-level group the parser already has defined is returned as is, so its children,
            // nested groups and namespaces are not read a second time.
            if (topLevel) {
                if (parser.isDefinedAttributeGroup(name)) {
                    return parser.getAttributeGroup(name, false);
                }
                ret = parser.getAttributeGroup(name, true);
            } else {
                // Nested named groups are built as new objects instead of being fetched from the
                // parser.
                ret = new AttributeGroup(name);
            }
        } else if (ref != null) {
            // A ref gives a new unnamed group pointing at the referenced one, as for attributes; it
            // holds the referenced group as its nested group, so its attributes are found through it.
            ret = new AttributeGroup(null);
            ret.setReferencedConstruct(parser.getAttributeGroup(ElementHelper.getQName(el, ref), false));
            ret.addAttributeGroup((AttributeGroup) ret.getReferencedConstruct());
        } else {
            throw new SchemaException("Attribute <name> or <ref> must be present on " + ElementHelper.getFullPath(el));
        }

        // iterate over subelements
        Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attribute");
        Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attributeGroup");

        // Attribute children of a ref group are added as well, after the referenced group it
        // already holds as a nested group.
        if (attributes != null) {
            for (int i = 0; i < attributes.length; i++) {
                Attribute attr = AttributeParser.parse(attributes[i], parser, params, false);
                ret.addAttribute(attr);
            }
        }

        if (attributeGroups != null) {
            for (int i = 0; i < attributeGroups.length; i++) {
                AttributeGroup attr = parse(attributeGroups[i], parser, params, false);
                ret.addAttributeGroup(attr);
            }
        }
        // set namespaces
        if (topLevel) {
            // attributeGroup's prefix <-> mappings are inherited
            // by nested attribute defs
            ret.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, ret.getPrefixNamespaceMapping()));
        } else {
            // Nested groups take only the prefixes declared on their own element, whereas
            // top-level groups take all prefixes in scope.
            ret.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, ret.getPrefixNamespaceMapping()));
        }

        return ret;
    }

    public static void write(TokenWriter writer, AttributeGroup[] groups, Set importedNamespaces) throws IOException, SchemaException {
        if (groups == null) {
            return;
        }

        for (int i = 0; i < groups.length; i++) {
            write(writer, groups[i], importedNamespaces);
        }
    }

    public static void write(TokenWriter writer, AttributeGroup group, Set importedNamespaces) throws IOException, SchemaException {
        writer.enter("http://www.w3.org/2001/XMLSchema", "attributeGroup");
        Helper.writeNamespacesAndFacets(writer, group, importedNamespaces);

        // A group with a referenced construct is written purely as a ref, so its own attributes
        // and nested groups are not written, including the referenced group that parse added.
        AttributeGroup ref = (AttributeGroup) group.getReferencedConstruct();

        if (ref != null) {
            Helper.writeQNameAttribute(writer, null, "ref", ref.getName());
            // Adds the referenced group's namespace to importedNamespaces, the set the caller
            // shares across every write in the recursion.
            importedNamespaces.add(ref.getName().getNamespaceURI());
        } else {
            if (group.getName() != null) {
                writer.writeAttribute(null, "name", group.getName().getLocalPart());
            }

            AttributeParser.write(writer, group.getAttributes(), importedNamespaces);
            write(writer, group.getAttributeGroups(), importedNamespaces);
        }

        writer.leave();
    }

}
