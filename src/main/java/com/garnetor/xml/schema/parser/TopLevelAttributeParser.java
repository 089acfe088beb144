package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level attribute constructor.
 */
public class TopLevelAttributeParser {

    /**
     * This method is responsible for parsing given element(s), 
     * @param el element representing the top level attribute
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static Attribute parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        return AttributeParser.parse(el, parser, params, true);
    }
}
