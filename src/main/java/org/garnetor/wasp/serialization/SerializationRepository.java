package org.garnetor.wasp.serialization;

import java.util.Map;

/**
 * The registry of serializers and type mappings, registered in Context under this interface's
 * name.
 */
public interface SerializationRepository {
    TypeMappingContext createTypeMappingContext(String serializationID, String encodingURI, String language);

    void releaseTypeMappingContext(TypeMappingContext context);

    /** Maps namespace URIs to schema locations for the serialization ID and encoding. */
    Map getNamespaceLocationMap(String serializationID, String encodingURI);
}
