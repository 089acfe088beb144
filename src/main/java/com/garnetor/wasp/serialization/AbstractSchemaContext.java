/*
 * Combines the inherited type-mapping state with a per-context schema walker. The inherited state
 * is set up for the Java language from the repository, ID and encoding. All cursor state lives in
 * the handler, and the cursor methods forward to it unchanged. setSchema feeds one schema to both
 * halves.
 */
package com.garnetor.wasp.serialization;

import com.garnetor.wasp.serialization.wsdl.SchemaHandler;

import javax.xml.namespace.QName;

import org.garnetor.wasp.serialization.SchemaContext;
import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * The part the serialization and deserialization contexts share: the type mappings of one
 * serialization ID and encoding, and a SchemaHandler as the cursor over the schema.
 */
abstract class AbstractSchemaContext extends TypeMappingContextImpl implements SchemaContext {
    /**
     * Protected so that subclasses can fetch serialization and deserialization chains under the
     * same ID and encoding.
     */
    protected final SerializationRepository repository;
    protected final String serializationID;
    protected final String encodingURI;
    /**
     * Created with the context and never replaced, so each context walks its schema on its own.
     */
    private final SchemaHandler handler = new SchemaHandler();

    AbstractSchemaContext(SerializationRepository repository, String serializationID, String encodingURI) {
        this.repository = repository;
        this.serializationID = serializationID;
        this.encodingURI = encodingURI;
        // The language is fixed to java for these contexts.
        init(repository, serializationID, encodingURI, "java");
    }

    public void setSchema(Schema schema, boolean useSchemaTypeMapping) {
        // Both halves must receive the schema; otherwise the mapping tables and the cursor would
        // describe different schemas.
        super.setSchema(schema, useSchemaTypeMapping);
        handler.setSchema(schema);
    }

    /** The type of the current construct, or null where there is none. */
    Type getConstructType() {
        // The handler's IllegalStateException, raised when no construct is current, becomes null
        // here. Chain lookups then work outside any construct, and the repository leaves out
        // instances bound to schema types.
        try {
            return handler.getCurrentConstructSchemaType();
        } catch (IllegalStateException e) {
            return null;
        }
    }

    public State putMember(Member member) {
        return handler.putMember(member);
    }

    public State putSchemaConstruct(SchemaConstruct schemaConstruct) {
        return handler.putSchemaConstruct(schemaConstruct);
    }

    public State enterCurrentMember() {
        return handler.enterCurrentMember();
    }

    public void leave(State state) {
        handler.leave(state);
    }

    public Member getCurrentMember() {
        return handler.getCurrentMember();
    }

    public SchemaConstruct getCurrentSchemaConstruct() {
        return handler.getCurrentSchemaConstruct();
    }

    public Member nextMember() {
        return handler.nextMember();
    }

    public SchemaConstruct nextSchemaConstruct() {
        return handler.nextSchemaConstruct();
    }

    public SchemaConstruct nextSchemaConstruct(String namespaceURI, String localPart) {
        return handler.nextSchemaConstruct(namespaceURI, localPart);
    }

    public void replaceTopMember(QName name, Type type) {
        handler.replaceTopMember(name, type);
    }

    public Type replaceTopMemberType(Type newType) {
        return handler.replaceTopMemberType(newType);
    }

    public Type getOriginalType() {
        return handler.getOriginalType();
    }

    /**
     * Unlike getConstructType, this lets the handler's IllegalStateException reach the caller.
     */
    public Type getCurrentConstructSchemaType() {
        return handler.getCurrentConstructSchemaType();
    }

    public QName getCurrentConstructName() {
        return handler.getCurrentConstructName();
    }

    public SchemaConstruct.ConstructType getCurrentConstructType() {
        return handler.getCurrentConstructType();
    }

    public boolean isCurrentConstructArray() {
        return handler.isCurrentConstructArray();
    }

    public String toString() {
        return super.toString() + " " + handler.toString();
    }
}
