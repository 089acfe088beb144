/*
 * Serves one serialization instance entry as SerializationConfig.InstanceConfig by reading five
 * keys from the wrapped XMLConfigurable. "schemaPath" and "serializedClass" come back as arrays of
 * nested config types, "serializer" and "deserializer" as single nested configs, and "mimeType" as
 * a String. Each requested Class is resolved by name on first use and held in its own static
 * field, so later calls from any instance skip the lookup.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

import org.garnetor.wasp.config.SerializationConfig;

public class SerializationConfig_InstanceConfigImpl extends BuiltinProxy 
    implements SerializationConfig.InstanceConfig
{

    /**
     * Holds the Class for SchemaPathConfig[]; the "$" in the loaded name marks SchemaPathConfig as
     * a type nested in SerializationConfig.
     */
    static Class schemaPathArrayClass;

    static Class serializedClassArrayClass;

    static Class serializerConfigClass;

    static Class deserializerConfigClass;

    static Class stringClass;

    public SerializationConfig_InstanceConfigImpl (XMLConfigurable c)
    {
        super (c);
    }
        
    public SerializationConfig.SchemaPathConfig[] getSchemaPaths ()
    {
        return (SerializationConfig.SchemaPathConfig[]) c.getValue ("schemaPath", schemaPathArrayClass == null ? (schemaPathArrayClass = loadClass ("[Lorg.garnetor.wasp.config.SerializationConfig$SchemaPathConfig;")) : schemaPathArrayClass, null);
    }
        
    public SerializationConfig.SerializedClassConfig[] getSerializedClasses ()
    {
        return (SerializationConfig.SerializedClassConfig[]) c.getValue ("serializedClass", serializedClassArrayClass == null ? (serializedClassArrayClass = loadClass ("[Lorg.garnetor.wasp.config.SerializationConfig$SerializedClassConfig;")) : serializedClassArrayClass, null);
    }
        
    public SerializationConfig.SerializerConfig getSerializer ()
    {
        // The name has no "[L" prefix, so a single SerializerConfig is requested under
        // "serializer", not an array.
        return (SerializationConfig.SerializerConfig) c.getValue ("serializer", serializerConfigClass == null ? (serializerConfigClass = loadClass ("org.garnetor.wasp.config.SerializationConfig$SerializerConfig")) : serializerConfigClass, null);
    }
        
    public SerializationConfig.DeserializerConfig getDeserializer ()
    {
        return (SerializationConfig.DeserializerConfig) c.getValue ("deserializer", deserializerConfigClass == null ? (deserializerConfigClass = loadClass ("org.garnetor.wasp.config.SerializationConfig$DeserializerConfig")) : deserializerConfigClass, null);
    }
        
    public String getMimeType ()
    {
        return (String) c.getValue ("mimeType", stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass, null);
    }
        

    /**
     * Unresolvable names become NoClassDefFoundError, so the getters stay free of checked
     * exceptions.
     */
    static Class loadClass (String s)
    {
        try
        {
            return Class.forName (s);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
