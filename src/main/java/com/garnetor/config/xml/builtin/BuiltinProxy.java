package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

/**
 * Base of the builtin config views: each reads its values from the configurable it is made for.
 */
public abstract class BuiltinProxy
{
    protected XMLConfigurable c;

    public BuiltinProxy (XMLConfigurable c)
    {
        this.c = c;
    }

    public XMLConfigurable getConfigurable ()
    {
        return c;
    }
}
