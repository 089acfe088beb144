package org.garnetor.wasp.config;

import javax.xml.namespace.QName;

/**
 * A serialization entry: its instances, each with the classes it serializes, its serializer and
 * deserializer, and the schema paths of the elements it handles.
 */
public interface SerializationConfig {

    String getName();

    InstanceConfig[] getInstances();

    public interface ElementConfig {

        QName getType();

        QName getName();
    }

    public interface SchemaPathConfig {

        ElementConfig[] getElements();
    }

    public interface SerializedClassConfig {

        String getClassName();
    }

    public interface SerializerConfig extends ClassHolderConfig {
    }

    public interface DeserializerConfig extends ClassHolderConfig {
    }

    public interface InstanceConfig {

        SchemaPathConfig[] getSchemaPaths();

        SerializedClassConfig[] getSerializedClasses();

        SerializerConfig getSerializer();

        DeserializerConfig getDeserializer();

        String getMimeType();
    }
}
