package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema simpleType restriction constructor.
 */
public class SimpleTypeRestrictionParser {

    /**
     * This method is responsible for parsing given element(s), that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing the simpleType restriction
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // The base comes from either the base attribute or an inline simpleType, never both. With
        // neither, the base defaults to anySimpleType.
        String baseType = ElementHelper.getAttributeNS(el, null, "base");
        Element simpleType = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");

        if (baseType != null && simpleType != null) {
            throw new SchemaException("Restriction should be defined using attribute <base> or element <simpleType>, not both. " +
                                      "Context : " + ElementHelper.getFullPath(el));
        }

        Type baseTypeType;
        if (baseType != null) {
            // The base value is resolved as a QName against the namespace declarations in scope on
            // the restriction element.
            baseTypeType = parser.getSchemaType(ElementHelper.getQName(el, baseType), false);

        } else if (simpleType != null) {
            // parse base anonymous type in restriction

            baseTypeType = new Type();
            // An inline base is parsed as a nested, non-top-level simple type.
            SimpleTypeParser.parse(baseTypeType, simpleType, parser, params, false);
        } else {
            baseTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
        }

        parseInto.setBaseType(baseTypeType);

        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));


        Element[] enumerations = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "enumeration");

        // The kind changes to enumeration 20 only when there is at least one enumeration child.
        // Otherwise the caller's kind is kept.
        if (enumerations != null && enumerations.length > 0) {
            // simple enumeration kind
            parseInto.setKind(Type.ENUMERATION);
            SimpleTypeEnumExtension ext = new SimpleTypeEnumExtension();

            for (int i = 0; i < enumerations.length; i++) {
                String value = ElementHelper.getAttribute(enumerations[i], "value");
                String javaName = ElementHelper.getAttributeNS(enumerations[i], "http://ixretia.com/mapping/", "java-field");
                // Without a mapping java-field attribute, the enumeration value itself is used as
                // the Java name.
                if (javaName == null) {
                    javaName = value;
                }

                // Values are added in document order, which is the order write() later emits them
                // in.
                ext.addValue(value, javaName);
            }

            parseInto.setExtension("SimpleTypeEnumExtension", ext);
        }
    }
}
