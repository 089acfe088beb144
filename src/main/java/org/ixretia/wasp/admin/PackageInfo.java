/*
 * Carries a package's identity and descriptive fields so they can be sent over the wire; the
 * no-argument constructor leaves each field at its default.
 */
package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * Serializable description of an installed package.
 */
public class PackageInfo implements Serializable {
    public Package pckg;
    public String version;
    public String displayName;
    public String description;
    public String docURL;
    public long timestamp;

    public PackageInfo() {}

    /**
     * classLoader is not kept.
     */
    public PackageInfo(Package pckg, String classLoader, String version, String displayName, String description,
                       String docURL, long timestamp) {
        // Only the reference to pckg is stored, so later changes to that Package object show
        // through here.
        this.pckg = pckg;
        this.version = version;
        this.displayName = displayName;
        this.description = description;
        this.docURL = docURL;
        this.timestamp = timestamp;
    }
}
