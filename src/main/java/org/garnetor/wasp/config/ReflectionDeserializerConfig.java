package org.garnetor.wasp.config;

/**
 * Settings of the reflection deserializer: the factory of the objects it fills, if any.
 */
public interface ReflectionDeserializerConfig {

    /**
     * The factory entry, or null for the default factory.
     */
    DeserializedObjectFactoryConfig getDeserializedObjectFactory();

    public interface DeserializedObjectFactoryConfig {

        String getClassSpace();

        String getClassName();
    }
}
