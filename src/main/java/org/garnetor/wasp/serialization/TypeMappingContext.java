/*
 * Lookups run both ways between Java type names as strings and schema types as QNames or Type
 * objects, and between attachment class names and MIME types; the schema lookups declare
 * SchemaException.
 */
package org.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

/**
 * Maps Java types to schema types and back for one serialization ID, encoding and language.
 */
public interface TypeMappingContext {
    void enter(QName serviceQName, QName portName);

    void leave();

    String getType(QName elementName, QName schemaType) throws SchemaException;

    String getType(Type type) throws SchemaException;

    QName getSchemaType(QName elementName, String progLangType) throws SchemaException;

    QName getSchemaType(String progLangType) throws SchemaException;

    /**
     * Unlike its overloads, this one returns a full Type object, not a QName.
     */
    Type getSchemaType(QName typeName) throws SchemaException;

    Schema getSchema();

    void setSchema(Schema schema, boolean useSchemaTypeMapping);

    String getSerializationID();

    String getAttachmentMimeType(String className);

    String getAttachmentClassName(String mimeType);
}
