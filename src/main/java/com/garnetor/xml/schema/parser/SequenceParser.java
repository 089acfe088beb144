package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for parsing the sequence of elements of XML Schema.
 */
public class SequenceParser {

    /**
     * This method is responsible for parsing given element(s), that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing sequence
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // Children are visited in document order, so subconstructs keep the schema's order. Text
        // and comment nodes and unrecognized tags are skipped without error.
        for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Element child = (Element) n;
                QName name = ElementHelper.getTagName(child);

                if (name.equals(Constants.ELEMENT)) {
                    // Local elements inside a sequence are parsed with the top-level flag false.
                    parseInto.addSubconstruct(ElementParser.parse(child, parser, params, false));
                } else if (name.equals(Constants.GROUP)) {
                    Type t = new Type();
                    GroupParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else if (name.equals(Constants.CHOICE)) {
                    Type t = new Type();
                    ChoiceParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else if (name.equals(Constants.SEQUENCE)) {
                    Type t = new Type();
                    // Nested sequences recurse, each into its own Type added as one subconstruct.
                    SequenceParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                } else if (name.equals(Constants.ANY)) {
                    Type t = new Type();
                    AnyParser.parse(t, child, parser, params);
                    parseInto.addSubconstruct(t);
                }
            }
        }

        // sequence kind
        parseInto.setKind(Type.SEQUENCE);

        // When minOccurs or maxOccurs is absent, the sequence occurs exactly once.
        Helper.setMinMaxOccurs(el, parseInto, 1, 1);

        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        // Namespaces declared on this element are merged into the existing prefix mapping.
        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }
}
