package com.garnetor.wasp.classloader;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The loader of a class space or a package: its class path can grow, and it lets go of the jar
 * files it holds open when asked.
 */
public class WaspClassLoader extends URLClassLoader
{
    public WaspClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }

    public void addURL(URL url)
    {
        super.addURL(url);
    }

    /**
     * Closes the files of the class path, so that they can be deleted or replaced.
     */
    public void releaseAllResources()
    {
        try
        {
            close();
        }
        catch (IOException e)
        {
            // nothing left to release
        }
    }
}
