package org.garnetor.wasp.serialization;

import org.garnetor.xmlrpc.MessageProcessingException;

/**
 * The state of one deserialization: the schema cursor, the type mapping, the deserializer chains,
 * the objects being read and the multiref (href/id) bookkeeping.
 */
public interface DeserializationContext extends SchemaContext, TypeMappingContext {
    DeserializationChain getDeserializationChain(Class c);

    void releaseDeserializationChain(DeserializationChain chain);

    /** Registers a reference that receives the value of the multiref with the given href. */
    void addReference(String href, Reference reference) throws MessageProcessingException;

    /** Sets the value read under the given id and hands it to the references waiting for it. */
    void setReferencedValue(String id, Object value) throws MessageProcessingException;

    ClassLoader getClassLoader();

    void pushDeserializedObject(Object o);

    Object popDeserializedObject();

    Object[] getDeserializedObjects();

    int getDeserializedObjectsCount();
}
