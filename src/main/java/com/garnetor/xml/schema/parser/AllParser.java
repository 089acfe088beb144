/*
 * Fills a Type from an xs:all element. Each child whose tag matches Constants.ELEMENT is parsed by
 * ElementParser and appended as a subconstruct, and other children are skipped. The kind then
 * becomes ALL, occurrence bounds default to 1 and 1, facets are read, and the locally declared
 * prefixes are merged into the type's mapping.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AllParser {

    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params)
        throws SchemaException {
        // iterate over subelements, only <element> children are taken
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;

                QName name = ElementHelper.getTagName(child);
                // Children are appended in document order; text and comment nodes already fail the
                // instanceof check above.
                if (name.equals(Constants.ELEMENT)) {
                    parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
                }
            }
        }
        // kind "all"
        parseInto.setKind(Type.ALL);
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);
        // fill facets
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        // set namespaces
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
