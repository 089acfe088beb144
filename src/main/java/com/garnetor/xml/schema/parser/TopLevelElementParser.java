package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level element constructor.
 */
public class TopLevelElementParser {

    /**
     * This method is responsible for parsing given element(s), 
     * @param el element representing the top level element
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static Member parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // The only difference from a local element is the top-level flag. Sequences pass false.
        return ElementParser.parse(el, parser, params, true);
    }
}
