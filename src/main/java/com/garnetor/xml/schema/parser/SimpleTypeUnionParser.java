package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.util.StringTokenizer;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeUnionExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema simpleType union constructor.
 */
public class SimpleTypeUnionParser {

    /**
     * This method is responsible for parsing given element, that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing the simpleType union
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // simple union kind
        parseInto.setKind(Type.SIMPLE_UNION);

        String memberTypes = ElementHelper.getAttributeNS(el, null, "memberTypes");
        Element[] members = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");


        // l counts filled slots. memberTypes entries take the first l slots, and inline
        // simpleTypes follow them.
        int l = 0;
        Type[] memberTypesTypes;

        if (memberTypes != null) {
            // The default whitespace delimiters apply. For example, "xsd:int xsd:string" gives two
            // tokens.
            StringTokenizer tokenizer = new StringTokenizer(memberTypes);
            l = tokenizer.countTokens();
            // The array is sized for both sources. For example, two tokens plus one inline
            // simpleType give length 3.
            memberTypesTypes = new Type[l + (members != null ? members.length : 0)];
            for (int i = 0; i < l; i++) {
                String type = tokenizer.nextToken();
                QName qn = ElementHelper.getQName(el, type);
                memberTypesTypes[i] = parser.getSchemaType(qn, false);
            }
        } else {
            memberTypesTypes = new Type[(members != null ? members.length : 0)];
        }

        if (members != null) {
            for (int i = 0; i < members.length; i++) {
                memberTypesTypes[l] = new Type();
                SimpleTypeParser.parse(memberTypesTypes[l], members[i], parser, params, false);
                l++;
            }
        }
        // With no member types at all, including an empty memberTypes attribute, the union gets a
        // single anySimpleType member.
        if (l == 0) {
            memberTypesTypes = new Type[1];
            memberTypesTypes[0] = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
        }

        parseInto.setExtension("SimpleTypeUnionExtension", new SimpleTypeUnionExtension(memberTypesTypes));

        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
