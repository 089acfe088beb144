/*
 * Marks a Type as an xs:any wildcard, copying the element's facets and declared namespace prefixes
 * onto it; no children or occurrence bounds are read.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class AnyParser {

    /**
     * Overwrites any kind already set on parseInto.
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // kind "any"
        parseInto.setKind(Type.ANY);
        // fill facets
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());
        // set namespaces
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

}
