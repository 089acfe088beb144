/*
 * Fills a Type from a complexContent element by handing it to the restriction or extension parser,
 * and exactly one of those two must be present. The kind is set to SEQUENCE first, so a delegate
 * that sets no kind leaves that value. Facets, the mixed flag and declared namespaces are then
 * applied on top of what the delegate produced.
 */
package com.garnetor.xml.schema.parser;

import com.garnetor.util.ElementHelper;
import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

public class ComplexContentParser {

  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    parseInto.setKind(Type.SEQUENCE);
    // Both children are looked up before either delegate runs, so the mutual-exclusion check
    // throws before parseInto is touched.
    Element restriction = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "restriction");
    Element extension = ElementHelper.getChildElementByTagName(el, "http://www.w3.org/2001/XMLSchema", "extension");
    if (restriction != null) {
      if (extension != null) {
        throw new SchemaException("Can not have both <restriction> and <extension> in " + ElementHelper.getFullPath(el));
      }
      ComplexRestrictionParser.parse(parseInto, restriction, parser, params);
    } else if (extension != null) {
      ComplexExtensionParser.parse(parseInto, extension, parser, params);
    } else {
      // Having neither child is treated as an error, not as an empty content model.
      throw new SchemaException("One of <restriction> or <extension> must be present in " + ElementHelper.getFullPath(el));
    }
    Helper.fillFacets(el, parseInto, parser.isParsingFacets());
    String mixed = ElementHelper.getAttribute(el, "mixed");
    // Only "1" or "true" sets mixed; any other value, or no attribute, leaves the existing flag
    // unchanged.
    if ("1".equals(mixed) || "true".equals(mixed)) {
      parseInto.setMixed(true);
    }
    // The current mapping is passed in together with el, so this call gets what the delegate
    // already stored as well as el's own declarations.
    parseInto.setPrefixNamespaceMapping(ElementHelper.getDeclaredNamespaces(el, parseInto.getPrefixNamespaceMapping()));      
  }
}
