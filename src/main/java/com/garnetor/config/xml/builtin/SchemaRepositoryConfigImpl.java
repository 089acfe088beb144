/*
 * Presents a schema repository configuration as a SchemaRepositoryConfig by reading the "schema"
 * entries of the wrapped XMLConfigurable as a SchemaConfig array. The array Class is resolved once
 * from its binary name and cached statically.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

import org.garnetor.util.config.SchemaConfig;
import org.garnetor.util.config.SchemaRepositoryConfig;

public class SchemaRepositoryConfigImpl extends BuiltinProxy implements SchemaRepositoryConfig
{
    static Class schemaArrayClass;

    public SchemaRepositoryConfigImpl (XMLConfigurable c)
    {
        super (c);
    }
        
    public SchemaConfig[] getSchemas ()
    {
        return (SchemaConfig[]) c.getValue ("schema", schemaArrayClass == null ? (schemaArrayClass = loadClass ("[Lorg.garnetor.util.config.SchemaConfig;")) : schemaArrayClass, null);
    }
        

    /**
     * A missing class surfaces as NoClassDefFoundError rather than as a checked exception.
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
