package com.garnetor.wasp.serialization;

import java.util.IdentityHashMap;
import java.util.Map;

import org.garnetor.wasp.serialization.SerializationChain;
import org.garnetor.wasp.serialization.SerializationContext;
import org.garnetor.xml.schema.Type;

/**
 * The state of one serialization under a serialization ID and encoding: the schema cursor, the
 * chains of the repository and the multirefs. A value registered more than once by
 * grabReferences is a multiref: it is written in place the first time, with an id, and as an
 * href to that id after.
 */
public class SerializationContextImpl extends AbstractSchemaContext implements SerializationContext {
    /** Registered value to its Object[] {Type, Integer count, String id}. */
    private Map references = new IdentityHashMap();
    private Map serialized = new IdentityHashMap();
    private int lastId;

    public SerializationContextImpl(SerializationRepository repository, String serializationID, String encodingURI) {
        super(repository, serializationID, encodingURI);
    }

    public SerializationChain getSerializationChain(Class c) {
        return repository.getSerializationChain(serializationID, encodingURI, c, getConstructType());
    }

    public void releaseSerializationChain(SerializationChain chain) {
    }

    public Object registerReference(Object data, Type type) {
        Object[] ref = (Object[]) references.get(data);
        if (ref == null) {
            references.put(data, new Object[] { type, new Integer(1), null });
            return null;
        }
        ref[1] = new Integer(((Integer) ref[1]).intValue() + 1);
        return ref;
    }

    public String getMultirefId(Object data) {
        Object[] ref = (Object[]) references.get(data);
        if (ref == null || ((Integer) ref[1]).intValue() < 2) {
            return null;
        }
        if (ref[2] == null) {
            ref[2] = "id" + (++lastId);
        }
        return (String) ref[2];
    }

    public String getMultirefRef(Object data) {
        String id = getMultirefId(data);
        return id == null ? null : "#" + id;
    }

    public Type getMultirefType(Object data) {
        Object[] ref = (Object[]) references.get(data);
        return ref == null ? null : (Type) ref[0];
    }

    public boolean isSerializingMultirefs() {
        return false;
    }

    public boolean isMultirefsInline() {
        return true;
    }

    public boolean isReferenceSerialized(Object data) {
        return serialized.containsKey(data);
    }

    public void setReferenceSerialized(Object data) {
        serialized.put(data, data);
    }
}
