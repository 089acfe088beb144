/*
 * Shared factory for FileContentItemImpl; both create forms build a new item, and the short form
 * fixes the include pattern and depth for whole directory trees.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

/**
 * Creates FileContentItems.
 */
public class FileContentItemFactoryImpl {

    private static FileContentItemFactoryImpl instance = new FileContentItemFactoryImpl();

    public static FileContentItemFactoryImpl instance() {
        return instance;
    }

    /**
     * An item taking all files of a directory, subdirectories included.
     */
    public FileContentItemImpl create(String path, String pathPrefixInPackage, String pathInPackage,
                                      String excludes) {
        // Passes null includes and deep set to true, so subdirectories are walked and the excludes
        // pattern is the only selection given.
        return create(path, pathPrefixInPackage, pathInPackage, excludes, null, true);
    }

    public FileContentItemImpl create(String path, String pathPrefixInPackage, String pathInPackage,
                                      String excludes, String includes, boolean deep) {
        return new FileContentItemImpl(path, pathPrefixInPackage, pathInPackage, excludes, includes, deep);
    }
}
