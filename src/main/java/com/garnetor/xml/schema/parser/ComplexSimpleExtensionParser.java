/*
 * Turns an extension under simpleContent into a Type of kind COMPLEX_SIMPLE_CONTENT that is
 * flagged as inherited by extension. The base comes from the base attribute, or from an inline
 * simpleType parsed into a fresh Type, or from the schema's anySimpleType when neither is given;
 * giving both is rejected. Attributes and attribute groups declared on the element are then
 * appended.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexSimpleExtensionParser {

  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    Type baseTypeType;
    String baseType = ElementHelper.getAttributeNS(el, null, "base");
    Element simpleType = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "simpleType");
    // The check comes before any lookup, so nothing is resolved for an element that has both.
    if ((baseType != null) && (simpleType != null)) {
      throw new SchemaException("Restriction should be defined using attribute <base> or element <simpleType>, not both. Context : " + ElementHelper.getFullPath(el));
    }
    if (baseType != null) {
      baseTypeType = parser.getSchemaType(ElementHelper.getQName(el, baseType), false);
    } else if (simpleType != null) {
      // The inline simpleType is parsed into its own new Type rather than into parseInto, and that
      // Type becomes the base.
      baseTypeType = new Type();
      SimpleTypeParser.parse(baseTypeType, simpleType, parser, params, false);
    } else {
      // Fallback base: an extension with no base attribute and no simpleType child resolves to
      // xs:anySimpleType.
      baseTypeType = parser.getSchemaType(Constants.ANY_SIMPLE_TYPE, false);
    }
    parseInto.setBaseType(baseTypeType);
    parseInto.setKind(Type.COMPLEX_SIMPLE_CONTENT);
    // ComplexTypeParser.write checks this flag to emit extension instead of restriction, and to
    // skip subconstructs and attributes that come from the base.
    parseInto.setInheritedByExtension(true);
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
    // Attributes are read only after the base and kind are set, and each one is added in document
    // order.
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
