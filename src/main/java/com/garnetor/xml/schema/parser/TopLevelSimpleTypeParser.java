package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level 
 * simpleType constructor.
 */
public class TopLevelSimpleTypeParser {

    /**
     * This method is responsible for parsing given element(s), that is
     * is being parsed into the passed Type instance
     * @param el element representing the top level simpleType
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        QName name = new QName(params.targetNamespace, ElementHelper.getAttributeNS(el, null, "name"));

        // An already defined name returns the existing type unchanged.
        if (parser.isDefinedType(name)) {
            return parser.getSchemaType(name, false);
        }

        Type returnedType = parser.getSchemaType(name, true);
        SimpleTypeParser.parse(returnedType, el, parser, params, true);
        return returnedType;
    }
}
