/*
 * Builds a choice model group into a Type by walking the element's direct children in document
 * order and turning each recognised particle into a subconstruct. Element children come from
 * ElementParser, while group, choice, sequence and any children each get a fresh Type filled by
 * their own parser, so a nested choice recurses back here. Once the children are done, the kind,
 * occurrence bounds, facets and namespace mappings are set on the same Type.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ChoiceParser {

  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    // Walking raw DOM siblings keeps particle order and silently skips text, comments and any tag
    // not matched below, so unknown children raise no error.
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        Element child = (Element) n;
        QName name = ElementHelper.getTagName(child);
        // QName equality compares namespace URI and local part only, so any prefix bound to the
        // XML Schema namespace matches.
        if (name.equals(Constants.ELEMENT)) {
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
          SequenceParser.parse(t, child, parser, params);
          parseInto.addSubconstruct(t);
        } else if (name.equals(Constants.ANY)) {
           Type t = new Type();
          AnyParser.parse(t, child, parser, params);
          parseInto.addSubconstruct(t);
        }
      }
    }
    // This runs after the children, and it overrides any kind the caller set beforehand, for
    // example the SEQUENCE default set by ComplexTypeParser before it hands its own Type here.
    parseInto.setKind(Type.CHOICE);
    Helper.setMinMaxOccurs(el, parseInto, 1, 1);
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
  }
  
}
