/*
 * Shared factory whose create returns a new PackageCreatorImpl on every call.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;

/**
 * Creates PackageCreators.
 */
public class PackageCreatorFactoryImpl {

    private static PackageCreatorFactoryImpl instance = new PackageCreatorFactoryImpl();

    public static PackageCreatorFactoryImpl instance() {
        return instance;
    }

    public PackageCreator create() {
        return new PackageCreatorImpl();
    }
}
