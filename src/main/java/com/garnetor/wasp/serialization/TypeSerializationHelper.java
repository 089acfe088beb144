/*
 * Maps between schema type QNames and programming-language type names for one serialization ID,
 * target language and encoding. init loads six tables from the SerializationRepository, three for
 * each direction: one for the given serialization ID, one for the encoding's default serialization
 * ID, and one for a null ID. Each lookup first tries the schema, when setSchema has enabled it,
 * then the tables in that order. It returns the first non-null hit, or null if nothing matches.
 */
package com.garnetor.wasp.serialization;

import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class TypeSerializationHelper {
    protected String serializationID;
    protected String targetLanguage;
    protected SerializationRepository repository;
    /**
     * Unsuffixed tables belong to the encoding's default serialization ID; the "null" tables are
     * loaded for a null ID and are the last fallback.
     */
    protected Map typeToProgLangMapping, nullTypeToProgLangMapping;
    protected Map progLangToTypeMapping, nullProgLangToTypeMapping;
    /**
     * The SID tables hold entries for the configured serialization ID and are checked before the
     * other tables.
     */
    protected Map typeToProgLangMappingSID;
    protected Map progLangToTypeMappingSID;
    private Schema schema;
    /**
     * Stays false until setSchema turns it on; while it is false, both lookups skip the schema
     * step.
     */
    private boolean useSchemaTypeMapping = false;
    private String encodingURI;

    public void init(
        String serializationID,
        String targetLanguage,
        SerializationRepository repository,
        String encodingURI) {
        this.serializationID = serializationID;
        this.targetLanguage = targetLanguage;
        this.repository = repository;
        this.encodingURI = encodingURI;

        // The tables are loaded only once; a table the repository returns as null is skipped in
        // every lookup.
        fillServiceMappingTables();
    }

    public String getType(org.garnetor.xml.schema.Type type) {
        String ret = null;

        // With schema mapping on, a Java type name declared on the schema type wins over every
        // table.
        if (useSchemaTypeMapping) {
            ret = type.getJavaTypeName();
            if (ret != null) {
                return ret;
            }
        }

        // Example: a name found in both the SID table and the default table returns the SID value;
        // a name found only in the null table returns that value.
        QName typeName = type.getName();
        if (typeToProgLangMappingSID != null) {
            ret = (String) typeToProgLangMappingSID.get(typeName);
            if (ret != null) {
                return ret;
            }
        }
        if (typeToProgLangMapping != null) {
            ret = (String) typeToProgLangMapping.get(typeName);
            if (ret != null) {
                return ret;
            }
        }
        if (nullTypeToProgLangMapping != null) {
            ret = (String) nullTypeToProgLangMapping.get(typeName);
        }

        return ret;
    }


    public QName getSchemaType( String progLangType)
        throws SchemaException {

        QName ret = null;

        // Unlike getType, this lookup also needs a non-null schema, because it searches the schema
        // by language type name.
        if (schema != null && useSchemaTypeMapping) {
            org.garnetor.xml.schema.Type t = schema.getSchemaType( progLangType);
            if (t != null) {
                return t.getName();
            }
        }

        if (progLangToTypeMappingSID != null) {
            ret = (QName) progLangToTypeMappingSID.get(progLangType);
            if (ret != null) {
                return ret;
            }
        }
        if (progLangToTypeMapping != null) {
            ret = (QName) progLangToTypeMapping.get(progLangType);
            if (ret != null) {
                return ret;
            }
        }
        if (nullProgLangToTypeMapping != null) {
            ret = (QName) nullProgLangToTypeMapping.get(progLangType);
        }

        return ret;
    }


    private void fillServiceMappingTables() {

        // The default tables use the serialization ID that the repository reports as the default
        // for encodingURI.
        progLangToTypeMapping =
            repository.getProgLangToSchemaMappingTable(
                repository.getEncodingDefaultSerializationId(encodingURI ),
                targetLanguage );
        nullProgLangToTypeMapping =
            repository.getProgLangToSchemaMappingTable(
                null,
                targetLanguage );
        progLangToTypeMappingSID =
            repository.getProgLangToSchemaMappingTable(
                serializationID,
                targetLanguage );
        typeToProgLangMapping =
            repository.getSchemaToProgLangMappingTable(
                repository.getEncodingDefaultSerializationId(encodingURI ),
                targetLanguage );
        nullTypeToProgLangMapping =
            repository.getSchemaToProgLangMappingTable(null, targetLanguage);
        typeToProgLangMappingSID =
            repository.getSchemaToProgLangMappingTable(
                serializationID,
                targetLanguage );
    }

    /**
     * This can be called again to change the schema or to turn schema-first mapping off; the
     * tables are not reloaded.
     */
    public void setSchema(Schema schema,boolean useSchemaTypeMapping) {
        this.schema = schema;
        this.useSchemaTypeMapping = useSchemaTypeMapping;
    }
}
