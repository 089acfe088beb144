package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema top level 
 * complexType constructor.
 */
public class TopLevelComplexTypeParser {

    /**
     * This method is responsible for parsing given element(s), that is
     * is being parsed into the passed Type instance
     * @param el element representing the top level complexType
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static Type parse(Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {

        String tn = params.targetNamespace;
        String localName = ElementHelper.getAttributeNS(el, null, "name");
        // A top-level complex type is always named in the schema's target namespace.
        QName name = new QName(tn, localName);

        // An already defined name returns the existing type unchanged. A second definition with
        // the same name is not parsed.
        if (parser.isDefinedType(name)) {
            return parser.getSchemaType(name, false);
        }

        // The type object is obtained before its body is parsed and then filled in place.
        Type returnedType = parser.getSchemaType(name, true);

        // The top-level flag is true here, unlike nested complex types.
        ComplexTypeParser.parse(returnedType, el, parser, params, true);

        return returnedType;
    }
}
