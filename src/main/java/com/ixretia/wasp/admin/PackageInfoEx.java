/*
 * Holds a package's base info plus its directory, directory name, a library flag and two sets that
 * start empty for dependents and dependencies. toString joins the package's context, target
 * namespace and name with colons, and toDebugString adds display name, description and doc URL in
 * parentheses.
 */
package com.ixretia.wasp.admin;

import java.io.File;
import java.util.HashSet;

import org.ixretia.wasp.admin.PackageInfo;

/**
 * Extended information about package.
 */
class PackageInfoEx extends PackageInfo {

    public File directory;
    public String dirName;
    public HashSet dependents;
    public HashSet dependencies;
	public boolean isLibrary = false;
	
    public PackageInfoEx(String dirName, org.ixretia.wasp.admin.Package pckg, String classLoader, String version,
        String displayName, String description, String docURL, File directory,
		 long timestamp, boolean isLibrary) {

        super(
            pckg,
            classLoader,
            version,
            displayName,
            description,
            docURL,
 			timestamp);

		// Both sets are created here, so callers can add to them without null checks.
		this.dependents = new HashSet();
		this.dependencies = new HashSet();
        this.directory = directory;
        this.dirName = dirName;
		this.isLibrary = isLibrary;
    }

    public String toString() {
        return pckg.context+":"+pckg.targetNamespace+":"+pckg.name;
    }

    public String toDebugString() {
        return
            toString() +
            " (" +
            displayName +
            ", " +
            description +
            ", " +
            docURL +
            ")";
    }

}
