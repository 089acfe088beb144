/*
 * Hands out one shared factory whose create makes empty client package content; the object made is
 * a PackageContentImpl, which also implements the server content interface.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;

/**
 * Creates empty client package content.
 */
public class ClientPackageContentFactoryImpl {

    private static ClientPackageContentFactoryImpl instance = new ClientPackageContentFactoryImpl();

    public static ClientPackageContentFactoryImpl instance() {
        return instance;
    }

    public ClientPackageContent create() {
        return new PackageContentImpl();
    }
}
