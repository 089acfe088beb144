package org.garnetor.wasp.config;

/**
 * A fault serialization entry: the classes of its serializer and deserializer.
 */
public interface FaultSerializationConfig {

    String getName();

    ClassHolderConfig getSerializer();

    ClassHolderConfig getDeserializer();
}
