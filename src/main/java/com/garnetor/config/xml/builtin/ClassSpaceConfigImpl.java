/*
 * Exposes a class-space configuration element through the ClassSpaceConfig interface by reading
 * each value from the wrapped XMLConfigurable c inherited from BuiltinProxy. Each getter passes a
 * key and the Class the result must have, then casts what comes back. The Class objects are loaded
 * by name on first use and cached in static fields that all instances share.
 */
package com.garnetor.config.xml.builtin;

import com.garnetor.config.xml.XMLConfigurable;

import org.garnetor.wasp.config.ClassSpaceConfig;

public class ClassSpaceConfigImpl extends BuiltinProxy implements ClassSpaceConfig
{
    /**
     * These caches stay null until the first matching getter call; stringClass is reused by both
     * getName and getParentClassSpace.
     */
    static Class classPathArrayClass;
    static Class stringClass;
    static Class classSpaceArrayClass;

    public ClassSpaceConfigImpl (XMLConfigurable c)
    {
        super (c);
    }
        
    public ClassSpaceConfig.ClassPath[] getClassPaths ()
    {
        // A name of the form "[L...;" is the JVM binary form of an array type, which Class.forName
        // accepts, so "classPath" is requested as a ClassPath array.
        return (ClassSpaceConfig.ClassPath[]) c.getValue ("classPath", classPathArrayClass == null ? (classPathArrayClass = loadClass ("[Lorg.garnetor.wasp.config.ClassSpaceConfig$ClassPath;")) : classPathArrayClass, null);
    }
        
    public void setClassPaths (ClassSpaceConfig.ClassPath[] classPath)
    {
        throw new UnsupportedOperationException ("Method setClassPaths() not yet implemented.");
    }
    
    public ClassSpaceConfig.ClassPath newClassPath ()
    {
        throw new UnsupportedOperationException ("Method newClassPath() not yet implemented.");
    }
    
    public String getName ()
    {
        return (String) c.getValue ("name", stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass, null);
    }
        
    public void setName (String name)
    {
        throw new UnsupportedOperationException ("Method setName() not yet implemented.");
    }
    
    public ClassSpaceConfig[] getChildClassSpaces ()
    {
        return (ClassSpaceConfig[]) c.getValue ("classSpace", classSpaceArrayClass == null ? (classSpaceArrayClass = loadClass ("[Lorg.garnetor.wasp.config.ClassSpaceConfig;")) : classSpaceArrayClass, null);
    }
        
    public void setChildClassSpaces (ClassSpaceConfig[] childClassSpace)
    {
        throw new UnsupportedOperationException ("Method setChildClassSpaces() not yet implemented.");
    }
    
    public ClassSpaceConfig newChildClassSpace (boolean temp)
    {
        throw new UnsupportedOperationException ("Method newChildClassSpace() not yet implemented.");
    }
    
    public String getParentClassSpace ()
    {
        return (String) c.getValue ("parentClassSpace", stringClass == null ? (stringClass = loadClass ("java.lang.String")) : stringClass, null);
    }
        
    public void setParentClassSpace (String parentClassSpace)
    {
        throw new UnsupportedOperationException ("Method setParentClassSpace() not yet implemented.");
    }
    

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so getters
     * need no throws clause. Two threads racing on an empty cache both load and store the same
     * Class.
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
