/*
 * Parses a restriction under complexContent into a Type. At most one content particle (group, all,
 * choice or sequence) is passed to its parser, the base attribute is resolved through the schema
 * parser, and then attributes and attribute groups are appended. A special case fills an empty
 * type from a SOAP encoding Array base. Facets and declared namespaces are applied last.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Attribute;
import org.garnetor.xml.schema.AttributeGroup;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexRestrictionParser {

  public static void parse(Type parseInto, Element el,SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    Element group = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "group");
    Element all = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "all");
    Element choice = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "choice");
    Element sequence = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "sequence");
    Element[] attributes = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attribute");
    Element[] attributeGroups = ElementHelper.getChildrenElementsByTagName(el, "http://www.w3.org/2001/XMLSchema", "attributeGroup");
  
    // Counts the particle kinds present. Zero is allowed and leaves the content empty, while two
    // or more throw: a sequence plus a choice gives c = 2 and an exception before anything is
    // parsed.
    int c = 0;
    c += (group != null ? 1 : 0);
    c += (all != null ? 1 : 0);
    c += (choice != null ? 1 : 0);
    c += (sequence != null ? 1 : 0);
    if (c > 1) {
      throw new SchemaException("Only one of <group>, <all>, <choice>, <sequence> allowed in " + ElementHelper.getFullPath(el));
    }
    
    // Particle parsers write straight into parseInto, not into a child Type, so a choice here
    // replaces the SEQUENCE kind set by ComplexContentParser.
    if (group != null) {
      GroupParser.parse(parseInto, group, parser, params);
    } else if (all != null) {
      AllParser.parse(parseInto, all, parser, params);
    } else if (choice != null) {
      ChoiceParser.parse(parseInto, choice, parser, params);
    } else if (sequence != null) {
      SequenceParser.parse(parseInto, sequence, parser, params);
    }

    // This reads the unqualified base attribute, and its prefixed value is resolved to a QName
    // against el before the lookup. When the attribute is absent the base type is explicitly set
    // to null.
    String baseType = ElementHelper.getAttributeNS(el, null, "base");
    Type baseTypeType = null;
    if (baseType != null) {
      baseTypeType = parser.getSchemaType(ElementHelper.getQName(el, baseType), false);
    }
    parseInto.setBaseType(baseTypeType);

// Workaround for SOAP Array
    if ((parseInto.getBaseType() != null) && (new QName("http://schemas.xmlsoap.org/soap/encoding/", "Array").equals(parseInto.getBaseType().getName())) && ((parseInto.getSubconstructs() == null) || (parseInto.getSubconstructs().length == 0))) {
      // When the base type is the SOAP encoding Array and no particles were parsed, the base's
      // subconstructs are copied in and the kind is forced back to 35.
      parseInto.setKind(Type.SEQUENCE);
      parseInto.setSubconstructs(parseInto.getBaseType().getSubconstructs());  
    }

    Attribute attr;
    // Attributes and attribute groups are parsed after the base type is set, and each is added in
    // document order.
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
    
    // Facets and namespaces come last, after the delegated particle parser may already have set
    // them from its own element.
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
  }
}
