/*
 * Stands for a class loader resource and is its own archive entry: expand checks that the resource
 * exists and adds this object once per path, and getInputStream later opens it through the same
 * loader when PackageCreatorImpl copies the bytes.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;

/**
 * A resource found through a class loader, such as "pkg/Echo.class".
 */
public class ResourceContentItemImpl implements ContentItem, ArchiveEntry {

    private String resourcePath;
    private String pathInPackage;
    private ClassLoader loader;

    /**
     * @param pathInPackage where the resource goes; null keeps the resource path
     * @param pathPrefixInPackage put before pathInPackage; may be null
     */
    public ResourceContentItemImpl(String resourcePath, String pathInPackage, String pathPrefixInPackage,
                                   ClassLoader loader) {
        this.resourcePath = resourcePath;
        // Example: resource "pkg/Echo.class" with null pathInPackage and prefix "lib" becomes
        // "lib/pkg/Echo.class"; a prefix already ending in "/" gets no second slash.
        this.pathInPackage = (pathInPackage == null ? resourcePath : pathInPackage);
        if (pathPrefixInPackage != null && pathPrefixInPackage.length() > 0) {
            this.pathInPackage = pathPrefixInPackage + (pathPrefixInPackage.endsWith("/") ? "" : "/")
                    + this.pathInPackage;
        }
        this.loader = loader;
    }

    public String getPathInPackage() {
        return pathInPackage;
    }

    public InputStream getInputStream() throws IOException {
        InputStream is = loader.getResourceAsStream(resourcePath);
        // getResourceAsStream gives null rather than throwing when nothing is found, so the null
        // is turned into FileNotFoundException here.
        if (is == null) {
            throw new FileNotFoundException("Cannot find resource " + resourcePath);
        }
        return is;
    }

    public void expand(Vector entries, Set entriesURIs) throws IOException {
        // Failing during expansion stops the package before any entry of this list is copied,
        // rather than midway through writing bytes.
        if (loader.getResource(resourcePath) == null) {
            throw new FileNotFoundException("Cannot find resource " + resourcePath);
        }
        // Duplicates are judged by the final path in the package, so two resources mapped to the
        // same path yield only the first.
        if (!entriesURIs.contains(pathInPackage)) {
            entries.add(this);
            entriesURIs.add(pathInPackage);
        }
    }
}
