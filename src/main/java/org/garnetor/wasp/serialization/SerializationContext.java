package org.garnetor.wasp.serialization;

import org.garnetor.xml.schema.Type;
import org.garnetor.xmlrpc.MessageCreatingException;

/**
 * The state of one serialization: the schema cursor, the type mapping, the serializer chains and
 * the multiref bookkeeping.
 */
public interface SerializationContext extends SchemaContext, TypeMappingContext {
    SerializationChain getSerializationChain(Class c);

    void releaseSerializationChain(SerializationChain chain);

    /** Returns null the first time the object is seen, else a non-null value. */
    Object registerReference(Object data, Type type) throws MessageCreatingException;

    String getMultirefId(Object data);

    String getMultirefRef(Object data);

    Type getMultirefType(Object data);

    boolean isSerializingMultirefs();

    boolean isMultirefsInline();

    boolean isReferenceSerialized(Object data);

    void setReferenceSerialized(Object data);
}
