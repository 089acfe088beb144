/*
 * Implements TypeMappingContext by passing schema-to-language type lookups to a
 * TypeSerializationHelper, and attachment MIME lookups to the SerializationRepository. Both are
 * keyed by the serialization ID and encoding URI given to init. init must run first, because every
 * lookup uses the helper or repository that it stores. setSchema then supplies the schema that
 * QName type lookups resolve against.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.xml.schema.util.XMLSchemaUtil;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.TypeMappingContext;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.Type;

public class TypeMappingContextImpl implements TypeMappingContext {
	private SerializationRepository serializationRepository;
	private String encodingURI;
	private String serializationID;
	private Schema schema;
	private TypeSerializationHelper helper;
	public String toString() {
		return "tmc:" + serializationID + ":" + encodingURI;
	}

	public void init(
		SerializationRepository repository,
		String serializationID,
		String encodingURI,
		String targetLanguage) {
		this.serializationRepository = repository;
        // The helper is built and filled before this object's own ID and encoding fields are set;
        // it gets its values from the init arguments, not from these fields.
        helper = new TypeSerializationHelper();
        helper.init(serializationID,targetLanguage,serializationRepository,encodingURI);
		this.serializationID = serializationID;
		this.encodingURI = encodingURI;
	}

	/**
	 * enter and leave do nothing, so this context keeps no per-service or per-port state.
	 */
	public void enter(QName serviceQName, QName portName) {
	}

	public void leave() {
	}

	/**
	 * elementName is ignored; the schema type QName is resolved in the current schema and the
	 * resulting Type is mapped through the helper.
	 */
	public String getType(QName elementName, QName schemaType) throws SchemaException {
        return helper.getType(getSchemaType(schemaType));
	}

	public String getType(org.garnetor.xml.schema.Type type) {
        return helper.getType(type);
    }

	/**
	 * elementName is ignored, so this gives the same result as the one-argument form.
	 */
	public QName getSchemaType(QName elementName, String progLangType) throws SchemaException {
		return  helper.getSchemaType(progLangType);
	}

	public QName getSchemaType(String progLangType) throws SchemaException {
		return helper.getSchemaType(progLangType);
	}

	public Type getSchemaType(QName typeName) throws SchemaException {
		return XMLSchemaUtil.getSchemaType(schema,typeName);
	}

	public Schema getSchema() {
		return schema;
	}

	/**
	 * The schema is stored here for QName lookups and also in the helper, where
	 * useSchemaTypeMapping decides whether names declared in the schema take priority.
	 */
	public void setSchema(Schema schema,boolean useSchemaTypeMapping) {
		this.schema = schema;
        helper.setSchema(schema,useSchemaTypeMapping);
	}

	public String getSerializationID() {
		return serializationID;
	}

	public String getAttachmentMimeType(String className) {
		return serializationRepository.getAttachmentMimeType(
			className,
			serializationID,
			encodingURI);
	}

	public String getAttachmentClassName(String mimeType) {
		return serializationRepository.getAttachmentClassName(
			mimeType,
			serializationID,
			encodingURI);
	}

}
