/*
 * Turns a restriction under simpleContent into a Type of kind COMPLEX_SIMPLE_CONTENT whose base
 * comes from the base attribute, an inline simpleType, or anySimpleType by default. Giving both a
 * base attribute and a simpleType throws. Attributes and attribute groups declared on the element
 * are appended afterwards.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexSimpleRestrictionParser {

  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    Type baseTypeType;
    String baseType = ElementHelper.getAttributeNS(el, null, "base");
    Element simpleType = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");
    if ((baseType != null) && (simpleType != null)) {
      throw new SchemaException("Restriction should be defined using attribute <base> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));
    }
    // A named base is resolved by prefix against el, while an inline simpleType becomes a new
    // anonymous Type that serves as the base.
    if (baseType != null) {
      baseTypeType = parser.getSchemaType(ElementHelper.getQName(el, baseType), false);
    } else if (simpleType != null) {
      baseTypeType = new Type();
      SimpleTypeParser.parse(baseTypeType, simpleType, parser, params, false);
    } else {
      // With neither a base attribute nor a simpleType child, the base falls back to
      // xs:anySimpleType.
      baseTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
    }
    parseInto.setBaseType(baseTypeType);
    // Unlike the extension parser, this leaves the inherited-by-extension flag untouched, so
    // ComplexTypeParser.write emits restriction unless something else set that flag.
    parseInto.setKind(Type.COMPLEX_SIMPLE_CONTENT);
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
    // Attributes are each parsed and added in document order once the base is in place.
    Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attribute");
    Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attributeGroup");
    Attribute attr;
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        attr = AttributeParser.parse(attributes[i], parser, params, false);
        parseInto.addAttribute(attr);
      }
    }
    AttributeGroup attrGroup;        
    if (attributeGroups != null) {
      for (int i = 0; i < attributeGroups.length; i++) {
        attrGroup = AttributeGroupParser.parse(attributeGroups[i], parser, params, false);
        parseInto.addAttributeGroup(attrGroup);
      }
    }
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
  }
}
