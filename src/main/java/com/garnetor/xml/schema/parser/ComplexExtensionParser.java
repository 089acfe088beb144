package com.garnetor.xml.schema.parser;

import com.garnetor.xml.schema.SchemaParserImpl;

import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;
import org.w3c.dom.Element;

/**
 * Parses <complexContent>/<extension>; it holds what a <restriction> holds, and the base type is
 * extended instead of restricted.
 */
public class ComplexExtensionParser {

  public static void parse(Type parseInto, Element el, SchemaParserImpl parser, SchemaParserParams params) throws SchemaException {
    ComplexRestrictionParser.parse(parseInto, el, parser, params);
    // SchemaSimplification merges the base's content into this type, and ComplexTypeParser.write
    // writes <extension>.
    parseInto.setInheritedByExtension(true);
  }
}
