/*
 * Maps a serialization element entry onto SerializationConfig.ElementConfig by returning its
 * "type" and "name" values from the wrapped XMLConfigurable as QName objects.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

import javax.xml.namespace.QName;

import org.garnetor.wasp.config.SerializationConfig;

public class SerializationConfig_ElementConfigImpl extends BuiltinProxy implements SerializationConfig.ElementConfig
{

    /**
     * Loaded from javax.xml.namespace.QName on the first getter call, then reused by both getType
     * and getName in every instance.
     */
    static Class qNameClass;

    public SerializationConfig_ElementConfigImpl (XMLConfigurable c)
    {
        super (c);
    }
        
    public QName getType ()
    {
        return (QName) c.getValue ("type", (qNameClass == null ? (qNameClass = loadClass ("javax.xml.namespace.QName")) : qNameClass), null);
    }
        
    public QName getName ()
    {
        return (QName) c.getValue ("name", (qNameClass == null ? (qNameClass = loadClass ("javax.xml.namespace.QName")) : qNameClass), null);
    }
        

    /**
     * A Class.forName failure is rethrown as the unchecked NoClassDefFoundError.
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
