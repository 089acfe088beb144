package com.garnetor.wasp.tools.common.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Creates the collections and class loaders the tools use. Maps and sets keep their insertion
 * order, so the generated output follows the order of the input.
 */
public final class UtilFactory {

    private UtilFactory() {
    }

    public static List getList() {
        return new ArrayList();
    }

    public static List getList(int initialCapacity) {
        return new ArrayList(initialCapacity);
    }

    public static Map getMap() {
        return new LinkedHashMap();
    }

    public static Map getMap(Map copyOf) {
        return new LinkedHashMap(copyOf);
    }

    public static Set getSet() {
        return new LinkedHashSet();
    }

    public static Set getSet(Collection copyOf) {
        return new LinkedHashSet(copyOf);
    }

    /**
     * Creates a class loader over the entries of classpath (separated by File.pathSeparator) with
     * the given parent. A null or empty classpath gives a loader that only delegates to parent.
     */
    public static ClassLoader createURLClassLoader(ClassLoader parent, String classpath) throws MalformedURLException {
        List urls = getList();
        if (classpath != null) {
            StringTokenizer tokenizer = new StringTokenizer(classpath, File.pathSeparator);
            while (tokenizer.hasMoreTokens())
                urls.add(new File(tokenizer.nextToken()).toURI().toURL());
        }
        return new URLClassLoader((URL[]) urls.toArray(new URL[urls.size()]), parent);
    }
}
