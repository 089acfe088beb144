package com.garnetor.wasp.tools.common.util;

import com.garnetor.Namespaces;
import com.garnetor.util.ClassInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Names and relations of Java classes as the WSDL and schema generators use them.
 */
public class ClassHelper {

    /**
     * Returns what stands before the last '.' of a class name ("a.b" for "a.b.C") or of a method
     * signature cut at '(' ("a.b.C" for "a.b.C.m(I)V"); "" if there is no '.'.
     */
    public static String getPackage(String name) {
        int paren = name.indexOf('(');
        if (paren >= 0)
            name = name.substring(0, paren);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(0, dot);
    }

    /**
     * Returns the class name of a method signature "a.b.C.m(I)V", here "a.b.C".
     */
    public static String getClassNameFromMethodSignature(String methodSignature) {
        return getPackage(methodSignature);
    }

    /**
     * Returns the target namespace of a package that no mapping names: the Java-to-WSDL namespace
     * followed by the package path and '/', e.g. "http://ixretia.com/wsdl/a/b/" for "a.b".
     */
    public static String getDefaultTargetNamespace(String packageName) {
        if (packageName == null || packageName.length() == 0)
            return Namespaces.JAVA2WSDL_NS;
        return Namespaces.JAVA2WSDL_NS + packageName.replace('.', '/') + "/";
    }

    /**
     * Returns the class name without its package; '$' of nested classes becomes '_'.
     */
    public static String getFlatName(Class clazz) {
        String name = clazz.getName();
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '_');
    }

    /**
     * Returns a name that identifies the class across packages: its full name with '_' for '.'.
     */
    public static String getClassUID(Class clazz) {
        return clazz.getName().replace('.', '_').replace('$', '_');
    }

    /**
     * Returns the superclass to map for clazz: the one inheritanceMapping names for its class
     * name, else its Java superclass; null when that is Object or there is none.
     */
    public static Class getSuperClass(Class clazz, Map inheritanceMapping) {
        Class superClass = clazz.getSuperclass();
        String mapped = inheritanceMapping == null ? null : (String) inheritanceMapping.get(clazz.getName());
        if (mapped != null) {
            try {
                superClass = Class.forName(mapped, false, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("ERROR: Loading class '" + mapped + "': " + e.toString());
            }
        }
        return superClass == Object.class ? null : superClass;
    }

    /**
     * Reads the Java source of clazz (its top-level class's .java file) through the class loader;
     * null if the loader has no source for it.
     */
    public static ClassInfo sourceIntrospection(Class clazz, ClassLoader classLoader) {
        String name = clazz.getName();
        if (name.indexOf('$') >= 0)
            name = name.substring(0, name.indexOf('$'));
        InputStream in = classLoader == null ? null : classLoader.getResourceAsStream(name.replace('.', '/') + ".java");
        if (in == null)
            return null;
        try {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    out.write(buf, 0, n);
                return new ClassInfo(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /**
     * Returns the packages that packageMapping maps to targetNamespace, in the map's order.
     */
    public static List getPackagesForTargetNamespaceURI(Map packageMapping, String targetNamespace) {
        List packages = UtilFactory.getList();
        for (Iterator it = packageMapping.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            if (targetNamespace.equals(entry.getValue()))
                packages.add(entry.getKey());
        }
        return packages;
    }
}
