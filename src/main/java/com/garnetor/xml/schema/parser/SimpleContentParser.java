package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema simpleContent constructor.
 */
public class SimpleContentParser {

    /**
     * This method is responsible for parsing given element, that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing the simpleContent
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // Only 2001-namespace children count. A 1999 restriction or extension is not found here.
        Element restriction = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "restriction");
        Element extension = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "extension");

        // Exactly one derivation is required. Both or neither raises SchemaException.
        if (restriction != null) {
            if (extension != null) {
                throw new SchemaException("Can not have both <restriction> and <extension> in " + ElementHelper.getFullPath(el));
            }
            ComplexSimpleRestrictionParser.parse(parseInto, restriction, parser, params);
        } else if (extension != null) {
            ComplexSimpleExtensionParser.parse(parseInto, extension, parser, params);
        } else {
            throw new SchemaException("One of <restriction> or <extension> must be present in " + ElementHelper.getFullPath(el));
        }

        // Facets are read after the derivation is parsed, so they apply to the already derived
        // type.
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
