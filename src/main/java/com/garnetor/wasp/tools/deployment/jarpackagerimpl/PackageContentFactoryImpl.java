/*
 * Shared factory whose create makes empty server package content: a PackageContentImpl with no
 * descriptor and four empty lists.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;

/**
 * Creates empty server package content.
 */
public class PackageContentFactoryImpl {

    private static PackageContentFactoryImpl instance = new PackageContentFactoryImpl();

    public static PackageContentFactoryImpl instance() {
        return instance;
    }

    public PackageContent create() {
        return new PackageContentImpl();
    }
}
