/*
 * Represents a schema path as SerializationConfig.SchemaPathConfig, whose only data is the
 * "element" entries of the wrapped XMLConfigurable, returned as an ElementConfig array. The array
 * Class is loaded once from its binary name and cached statically.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

import org.garnetor.wasp.config.SerializationConfig;

public class SerializationConfig_SchemaPathConfigImpl extends BuiltinProxy implements SerializationConfig.SchemaPathConfig
{

    static Class elementArrayClass;

    public SerializationConfig_SchemaPathConfigImpl (XMLConfigurable c)
    {
        super (c);
    }
        
    public SerializationConfig.ElementConfig[] getElements ()
    {
        return (SerializationConfig.ElementConfig[]) c.getValue ("element", elementArrayClass == null ? (elementArrayClass = loadClass ("[Lorg.garnetor.wasp.config.SerializationConfig$ElementConfig;")) : elementArrayClass, null);
    }
        

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError.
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
