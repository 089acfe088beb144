package com.garnetor.xml.schema.parser;

/**
 * The simple class representing the plain old data holder. It is used
 * to ship some common parameters between methods for parsing schema related
 * constructors (types, groups, attributes, elements...).
 */
public class SchemaParserParams {

    /**
     * The target namespace of the Schema
     */
    public String targetNamespace;
    /**
     * True if elements are qualified by default
     */
    public boolean elementFormDefault;
    /**
     * True if attributes are qualified by default
     */
    public boolean attributeFormDefault;
}
