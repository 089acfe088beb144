package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.xml.namespace.QName;

import org.garnetor.xml.TokenWriter;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SimpleTypeEnumExtension;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * This class is responsible for parsing XML Schema simpleType constructor.
 */
public class SimpleTypeParser {

    /**
     * This method is responsible for parsing given element, that is
     * is being parsed into the passed Type instance
     * @param parseInto the type to fill by informations from the Element
     * @param el element representing the simpleType
     * @param parser the parser which is currently performing XML Schema parsing
     * @param params the parser params passed into the parse method
     * @param topLevel true if this parsing represents top level parsing true.
     * The top level parsing handles namespacing a bit differently: the namespaces
     * declared locally in sub-elements pollutes namespaces list of parent
     * elements. That is not so with non top level type parsing
     * 
     * @exception SchemaException thrown if Schema is somehow invalid
     */
    public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params, boolean topLevel) throws SchemaException {
        // simple kind
        parseInto.setKind(Type.SIMPLE);
        // Only 2001-namespace children are considered.
        Element restriction = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "restriction");
        Element list = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "list");
        Element union = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "union");

        // At most one of the three may appear. With none, the type stays plain simple kind 16.
        if ((restriction != null ? 1 : 0) + (list != null ? 1 : 0) + (union != null ? 1 : 0) > 1) {
            throw new SchemaException("Only one of (restriction|list|union) allowed in " + ElementHelper.getFullPath(el));
        }

        // Kind 16 is set first as the default. The sub-parsers may replace it: list sets 17, union
        // 18, and a restriction with enumerations 20.
        if (restriction != null) {
            SimpleTypeRestrictionParser.parse(parseInto, restriction, parser, params);
        }
        if (list != null) {
            SimpleTypeListParser.parse(parseInto, list, parser, params);
        }
        if (union != null) {
            SimpleTypeUnionParser.parse(parseInto, union, parser, params);
        }

        // Facets and the Java type mapping are read after the derivation, so they apply on top of
        // it.
        Helper.fillFacets(el, parseInto, parser.isParsingFacets());

        Helper.fillJavaType(el, parseInto, parser);

        // A top-level type records every namespace in scope. A nested type records only those
        // declared on its own element.
        if (topLevel) {
            parseInto.setPrefixNamespaceMapping(ElementHelper.getAllNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        } else {
            parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));
        }
    }

    /**
     * This method is responsible for serializing given simple Type instance into
     * given XML writer.
     * @param writer the writer to write to
     * @param type the type to write
     * @param importedNamespaces the namespaces that might have been added to the queue
     * of imported namespaces
     * @exception IOException if the writer throws the I/O exception
     * @exception SchemaException if the type does not represent a valid SimpleType
     */
    public static void write(TokenWriter writer, Type type, Set importedNamespaces) throws IOException, SchemaException {

        QName name = type.getName();
        Type referenced = (Type) type.getReferencedConstruct();
        
        // A named type's namespace is queued so the schema writer can emit an import for it.
        if (name != null) {
            importedNamespaces.add(name.getNamespaceURI());
        }
        
        // A reference is written as a simpleType carrying a ref attribute. The referenced type
        // must have a name, whose namespace is also queued for import.
        if (referenced != null) {
            writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
            Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
            Helper.writeQNameAttribute(writer, null, "ref", referenced.getName());
            importedNamespaces.add(referenced.getName().getNamespaceURI());
            writer.leave();
        } else {
            // Only kinds 16, 17, 19 and 20 can be written. Any other kind, including union 18,
            // raises SchemaException.
            switch (type.getKind()) {
                case Type.SIMPLE: // simple
                    writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                    Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                    if (name != null) {
                        writer.writeAttribute(null, "name", name.getLocalPart());
                    }
                    // Without a base type, an empty simpleType element is written. With one, the
                    // derivation is restriction or extension, as recorded.
                    if (type.getBaseType() != null) {
                        if (type.isInheritedByRestriction()) {
                            writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
                        } else {
                            writer.enter("http://www.w3.org/2001/XMLSchema", "extension");
                        }
                        Helper.writeQNameAttribute(writer, null, "base", type.getBaseType().getName());
                        writer.leave();
                    }
                    writer.leave();
                    break;
                case Type.SIMPLE_LIST: // simple list
                    writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                    Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                    if (name != null) {
                        writer.writeAttribute(null, "name", name.getLocalPart());
                    }
                    // The list element is nested inside the simpleType opened above.
                    SimpleTypeListParser.write(writer, type, importedNamespaces);
                    writer.leave();
                    break;
                case Type.COMPLEX_SIMPLE_CONTENT: // complex type with simple content
                    // Kind 19 becomes a complexType wrapping simpleContent. Attributes and
                    // attribute groups are written only when a base type exists.
                    writer.enter("http://www.w3.org/2001/XMLSchema", "complexType");
                    Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                    if (name != null) {
                        writer.writeAttribute(null, "name", name.getLocalPart());
                    }
                    writer.enter("http://www.w3.org/2001/XMLSchema", "simpleContent");
                    if (type.getBaseType() != null) {
                        if (type.isInheritedByRestriction()) {
                            writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
                        } else {
                            writer.enter("http://www.w3.org/2001/XMLSchema", "extension");
                        }
                        Helper.writeQNameAttribute(writer, null, "base", type.getBaseType().getName());

                        AttributeParser.write(writer, type.getAttributes(), importedNamespaces);
                        AttributeGroupParser.write(writer, type.getAttributeGroups(), importedNamespaces);
                        writer.leave();
                    }
                    // This closes simpleContent, then complexType.
                    writer.leave();
                    writer.leave();
                    break;
                case Type.ENUMERATION: // simple enumeration
                    writer.enter("http://www.w3.org/2001/XMLSchema", "simpleType");
                    Helper.writeNamespacesAndFacets(writer, type, importedNamespaces);
                    if (name != null) {
                        writer.writeAttribute(null, "name", name.getLocalPart());
                    }
                    writer.enter("http://www.w3.org/2001/XMLSchema", "restriction");
                    // An enumeration type must have both a base type and a
                    // SimpleTypeEnumExtension, as set by SimpleTypeRestrictionParser.
                    Helper.writeQNameAttribute(writer, null, "base", type.getBaseType().getName());

                    SimpleTypeEnumExtension ext = (SimpleTypeEnumExtension) type.getExtension("SimpleTypeEnumExtension");

                    // Values are written in getXMLValues order. The Java field names are not
                    // written back.
                    for (Iterator i = ext.getXMLValues().iterator(); i.hasNext(); ) {
                        String xml = (String) i.next();
                        writer.enter("http://www.w3.org/2001/XMLSchema", "enumeration");
                        writer.writeAttribute(null, "value", xml);
                        writer.leave();
                    }


                    // This closes restriction, then simpleType.
                    writer.leave();
                    writer.leave();
                    break;
                default:
                    throw new SchemaException("Unsupported writing of " + type.toIndentedString());
            }
        }
    }


}
