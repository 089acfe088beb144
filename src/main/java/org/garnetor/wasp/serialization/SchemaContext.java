package org.garnetor.wasp.serialization;

import javax.xml.namespace.QName;

import org.garnetor.xml.schema.Member;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaConstruct;
import org.garnetor.xml.schema.Type;

/**
 * A cursor over the schema constructs being written or read. Each put or enter returns a State
 * that the matching leave takes back.
 */
public interface SchemaContext {
    /** The marker of a position, handed back to leave. */
    interface State {
    }

    Schema getSchema();

    State putMember(Member member);

    State putSchemaConstruct(SchemaConstruct schemaConstruct);

    State enterCurrentMember();

    void leave(State state);

    Member getCurrentMember();

    SchemaConstruct getCurrentSchemaConstruct();

    Member nextMember();

    SchemaConstruct nextSchemaConstruct();

    SchemaConstruct nextSchemaConstruct(String namespaceURI, String localPart);

    void replaceTopMember(QName name, Type type);

    Type replaceTopMemberType(Type newType);

    Type getOriginalType();

    Type getCurrentConstructSchemaType();

    QName getCurrentConstructName();

    SchemaConstruct.ConstructType getCurrentConstructType();

    boolean isCurrentConstructArray();
}
