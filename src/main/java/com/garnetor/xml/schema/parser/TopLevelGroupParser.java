package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level group constructor.
 */
public class TopLevelGroupParser {

    /**
     * This method is responsible for parsing given element(s), 
     * @param el element representing the top level group
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        QName name = new QName(params.targetNamespace, ElementHelper.getAttributeNS(el, null, "name"));

        // An already defined group is returned unchanged.
        if (parser.isDefinedGroup(name)) {
            return parser.getSchemaGroup(name, false);
        }

        Type group = parser.getSchemaGroup(name, true);
        GroupParser.parse(group, el, parser, params);
        return group;
    }
}
