package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * The class file of a class, found through a class loader.
 */
public class ClassResourceContentItemImpl extends ResourceContentItemImpl {

    /**
     * @param className as "pkg.Echo"
     * @param pathPrefixInPackage may be null
     */
    public ClassResourceContentItemImpl(String className, String pathPrefixInPackage, ClassLoader loader) {
        super(className.replace('.', '/') + ".class", null, pathPrefixInPackage, loader);
    }
}
