/*
 * Resolves between XML schema types and Java type names, preferring type mappings from a
 * deployment descriptor. The constructor flattens the processed type mappings into two maps, one
 * keyed by schema type QName and one keyed by the Java type each entry maps to. Each lookup checks
 * the matching map first, then falls back to a delegate context that the serialization repository
 * creates for the given serialization ID and encoding, with "java" as the language. QName-to-Type
 * lookups go to the held schema, which starts as a new empty schema until setSchema replaces it.
 */
package com.garnetor.wasp.tools.common;

import com.garnetor.xml.schema.util.XMLSchemaUtil;
import com.ixretia.wasp.dd.DescriptorHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.serialization.SerializationRepository;
import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.Type;
import org.ixretia.wasp.dd.Processing;
import org.ixretia.wasp.dd.TypeMapping;

/**
 * Type mapping context implementation that first searches in deployment descriptor. If no mapping for given
 * item is present in DD, super mapping context is used.
 */
public class DDTypeMappingContext implements TypeMappingContext {

    public DDTypeMappingContext(Processing processing, String serializationID, String encodingURI) {
        // The delegate is built before the maps, from the statically obtained repository; "java"
        // fixes the target language.
        typeMappingContext = serializationRepository.createTypeMappingContext(serializationID, encodingURI, "java");
        schema = schemaFactory.newSchema();
        schemaTypeMap = new HashMap();
        langTypeMap = new HashMap();
        Iterator mappingIter = DescriptorHelper.getProcessedTypeMappings(processing);
        while (mappingIter.hasNext()) {
            TypeMapping typeMapping = (TypeMapping) mappingIter.next();
            Iterator typeIter = typeMapping.getMaps().iterator();
            while (typeIter.hasNext()) {
                TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) typeIter.next();
                // Both maps are filled from the same entry; when two entries share a schema type
                // or a Java type, the one read last wins.
                schemaTypeMap.put(typeMap.getSchemaType(), typeMap);
                langTypeMap.put(typeMap.getMapsTo(), typeMap);
            }
        }
    }

    /**
     * @see TypeMappingContext#enter
     */
    public void enter(QName name, QName type) {
    }

    /**
     * @see TypeMappingContext#leave
     */
    public void leave() {
    }

    /**
     * @see TypeMappingContext#getType(QName, QName)
     */
    public String getType(QName name, QName type) throws SchemaException {

        // Descriptor mapping first; when the descriptor maps this schema type, its Java type name
        // is returned without asking the delegate, and the name argument is only passed on to the
        // delegate.
        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) schemaTypeMap.get(type);
        if (typeMap != null)
            return typeMap.getMapsTo();
        return typeMappingContext.getType(name, type);
    }


    /**
     * @see TypeMappingContext#getType(Type)
     */
    public String getType(Type type) throws SchemaException {

        // Same precedence as the QName variant, keyed by the type's own name.
        QName typeName = type.getName();
        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) schemaTypeMap.get(typeName);
        if (typeMap != null)
            return typeMap.getMapsTo();
        return typeMappingContext.getType(type);
    }

    /**
     * @see TypeMappingContext#getSchemaType(QName, String)
     */
    public QName getSchemaType(QName name, String progLangType) throws SchemaException {
        // The name argument is not used here; the fallback calls the delegate's single-argument
        // lookup.
        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) langTypeMap.get(progLangType);
        if (typeMap != null)
            return typeMap.getSchemaType();
        return typeMappingContext.getSchemaType(progLangType);

    }

    /**
     * @see TypeMappingContext#getSchemaType(String)
     */
    public QName getSchemaType(String progLangType) throws SchemaException {
        // The schema, when present, is consulted before the descriptor, so a type it knows under
        // this Java name takes precedence over the descriptor mapping.
        if (schema != null) {
            Type schemaType = schema.getSchemaType(progLangType);
            if (schemaType != null)
                return schemaType.getName();
        }

        TypeMapping.TypeMap typeMap = (TypeMapping.TypeMap) langTypeMap.get(progLangType);
        if (typeMap != null)
            return typeMap.getSchemaType();
        return typeMappingContext.getSchemaType(progLangType);
    }

    /**
     * @see TypeMappingContext#getSchemaType(QName)
     */
    public Type getSchemaType(QName typeName) throws SchemaException {
        // Resolved against this context's own schema, not through the delegate.
        return XMLSchemaUtil.getSchemaType(schema, typeName);
    }

    /**
     * @see TypeMappingContext#getSchema
     */
    public Schema getSchema() {
        return schema;
    }

    /**
     * @see TypeMappingContext#setSchema
     */
    public void setSchema(Schema schema, boolean useSchemaTypeMapping) {
        // Only the schema is stored, and later lookups by Java name consult it first.
        this.schema = schema;
    }

    /**
     * @see TypeMappingContext#getSerializationID
     */
    public String getSerializationID() {
        // Returns null; the ID given to the constructor is not kept.
        return null;
    }

    /**
     * @see TypeMappingContext#getAttachmentMimeType
     */
    public String getAttachmentMimeType(String className) {
        // Attachment lookups come only from the delegate, since the descriptor maps are not
        // consulted for them.
        return typeMappingContext.getAttachmentMimeType(className);
    }

    /**
     * @see TypeMappingContext#getAttachmentClassName
     */
    public String getAttachmentClassName(String mimeType) {
        return typeMappingContext.getAttachmentClassName(mimeType);
    }

    /**
     * Both collaborators are fetched from Context once, when the class is initialized, and are
     * shared by every instance.
     */
    private static SchemaFactory schemaFactory =
            (SchemaFactory) Context.getInstance("org.garnetor.xml.schema.SchemaFactory");

    private static SerializationRepository serializationRepository =
            (SerializationRepository) Context.getInstance(DDTypeMappingContext.serializationRepositoryClass == null ? (DDTypeMappingContext.serializationRepositoryClass = classForName("org.garnetor.wasp.serialization.SerializationRepository")) : DDTypeMappingContext.serializationRepositoryClass);

    /**
     * Keyed by schema type QName, giving the descriptor's TypeMap entry.
     */
    private Map schemaTypeMap;
    /**
     * Keyed by the Java type string that a TypeMap maps to.
     */
    private Map langTypeMap;
    private Schema schema;
    private TypeMappingContext typeMappingContext;

    // Utilities

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            // Turns the checked ClassNotFoundException into an error, so the static initializer
            // needs no handler.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Caches the Class resolved for the repository lookup.
     */
    static Class serializationRepositoryClass;
}
