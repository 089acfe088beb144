/*
 * Links hrefs to ids during one deserialization. A reference that arrives before its value waits
 * in pending. setReferencedValue stores the value and delivers it to the waiting references in the
 * order they were added. The stack of objects being read is an ArrayList whose last element is the
 * top.
 */
package com.garnetor.wasp.serialization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.serialization.DeserializationChain;
import org.garnetor.wasp.serialization.DeserializationContext;
import org.garnetor.wasp.serialization.Reference;

/**
 * The state of one deserialization under a serialization ID and encoding: the schema cursor, the
 * chains of the repository, the objects being read and the values of ids, which the references
 * to them (hrefs) receive as soon as both are known.
 */
public class DeserializationContextImpl extends AbstractSchemaContext implements DeserializationContext {
    private Map values = new HashMap();
    private Map pending = new HashMap();
    private List objects = new ArrayList();
    private ClassLoader classLoader;

    public DeserializationContextImpl(SerializationRepository repository, String serializationID, String encodingURI,
                                      ClassLoader classLoader) {
        super(repository, serializationID, encodingURI);
        this.classLoader = classLoader;
    }

    public DeserializationChain getDeserializationChain(Class c) {
        // Passes the current construct's type, or null outside any construct.
        return repository.getDeserializationChain(serializationID, encodingURI, c, getConstructType());
    }

    /**
     * The repository builds a new chain on each request, so nothing needs to be returned here.
     */
    public void releaseDeserializationChain(DeserializationChain chain) {
    }

    public void addReference(String href, Reference reference) {
        // Both href forms are accepted: #id3 and id3 both resolve to id3.
        String id = href.startsWith("#") ? href.substring(1) : href;
        // Uses containsKey rather than a null test, so a stored null value is delivered too.
        if (values.containsKey(id)) {
            reference.setObjectValue(values.get(id));
        } else {
            List refs = (List) pending.get(id);
            if (refs == null) {
                refs = new ArrayList();
                pending.put(id, refs);
            }
            refs.add(reference);
        }
    }

    public void setReferencedValue(String id, Object value) {
        values.put(id, value);
        // The waiting list is dropped once delivered; later references to the same id receive the
        // stored value directly.
        List refs = (List) pending.remove(id);
        for (int i = 0; refs != null && i < refs.size(); i++) {
            ((Reference) refs.get(i)).setObjectValue(value);
        }
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void pushDeserializedObject(Object o) {
        objects.add(o);
    }

    public Object popDeserializedObject() {
        // On an empty stack, ArrayList.remove(-1) throws IndexOutOfBoundsException.
        return objects.remove(objects.size() - 1);
    }

    public Object[] getDeserializedObjects() {
        return objects.toArray();
    }

    public int getDeserializedObjectsCount() {
        return objects.size();
    }
}
