package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level attributeGroup constructor.
 */
public class TopLevelAttributeGroupParser {

    /**
     * This method is responsible for parsing given element(s), 
     * @param el element representing the top level attributeGroup
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static AttributeGroup parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        return AttributeGroupParser.parse(el, parser, params, true);
    }
}
