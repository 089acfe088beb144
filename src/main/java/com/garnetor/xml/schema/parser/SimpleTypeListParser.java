package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Set;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeListExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema simpleType list constructor.
 */
public class SimpleTypeListParser {

    /**
     * This method is responsible for parsing given element, that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing the simpleType list
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
        // simple list kind
        parseInto.setKind(Type.SIMPLE_LIST);

        // The item type comes from either the itemType attribute or an inline simpleType, never
        // both.
        String itemType = ElementHelper.getAttributeNS(el, null, "itemType");
        Element simpleType = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");

        if (itemType != null && simpleType != null) {
            throw new SchemaException("Type of list's item should be defined using attribute <itemType> or element <simpleType>, not both. " +
                                      "Context : " + ElementHelper.getFullPath(el));
        }

        Type itemTypeType;
        if (itemType != null) {
            // The itemType value is resolved as a QName using the namespace declarations in scope
            // on the list element.
            itemTypeType = parser.getSchemaType(ElementHelper.getQName(el, itemType), false);
        } else if (simpleType != null) {
            itemTypeType = new Type();
            // An inline item type is parsed as non-top-level, so only namespaces declared on it
            // are recorded.
            SimpleTypeParser.parse(itemTypeType, simpleType, parser, params, false);
        } else {
            // When neither is given, the item type defaults to anySimpleType.
            itemTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
        }

        // write() reads the item type back under this same key.
        parseInto.setExtension("SimpleTypeListExtension", new SimpleTypeListExtension(itemTypeType));

        parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
    }

    /**
     * This method is responsible for serializing given simple Type instance into
     * given XML writer.
     * @param writer the writer to write to
     * @param type the type to write, that is always a simple list type
     * @param importedNamespaces the namespaces that might have been added to the queue
     * of imported namespaces
     * @exception IOException if the writer throws the I/O exception
     * @exception SchemaException if the type does not represent a valid SimpleType
     */
    public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {
        writer.enter("http://www.w3.org/2001/XMLSchema", "list");

        // The type must have been produced by parse() above; otherwise there is no extension to
        // read the item type from.
        SimpleTypeListExtension ext = (SimpleTypeListExtension) type.getExtension("SimpleTypeListExtension");

        Type t = ext.getItemType();
        
        // A named item type is referenced by attribute. An anonymous one is written inline as a
        // nested simpleType.
        if (t.getName() != null) {
            Helper.writeQNameAttribute(writer, null, "itemType", t.getName());
        } else {
            SimpleTypeParser.write(writer, t, importedNamespaces);
        }

        writer.leave();
    }
}
