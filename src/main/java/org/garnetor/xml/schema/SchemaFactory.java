package org.garnetor.xml.schema;

/**
 * Creates schema parsers and empty schemas; got from
 * Context.getInstance("org.garnetor.xml.schema.SchemaFactory").
 */
public interface SchemaFactory {
    public SchemaParser newSchemaParser();

    public Schema newSchema();
}
