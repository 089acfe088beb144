/*
 * Stores and serves deployable service packages: listing them, finding one by identifier, context
 * and provider, installing from a stream or file, and uninstalling. Contents come back as a stream
 * or a file, and the deployment descriptor as raw bytes or a parsed object.
 */
package org.ixretia.wasp.admin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.ixretia.wasp.dd.DeploymentDescriptor;

public interface PackageRepository {

    public String[] getContexts();

    public PackageInfo[] getAllPackages();

    public PackageInfo[] getPackages(String immutableID);

    public PackageInfo getPackage(Package service);

    public PackageInfo findPackage(String immutableID, String context, String providerID);

    /**
     * The raw stream form throws IOException, while the parsed form at the next method reports
     * failure as PackageException.
     */
    public InputStream getPackageDDAsStream(Package service) throws IOException;

    public DeploymentDescriptor getPackageDDAsObject(Package service) throws PackageException;

    /**
     * The two install forms differ only in archive source, a stream or a file, and both may throw
     * either exception.
     */
    public Package installPackage(String immutableID, String context, boolean loadBalancing, InputStream pkgArchive) throws PackageException, IOException;

    public Package installPackage(String immutableID, String context, boolean loadBalancing, File pkgArchive) throws PackageException, IOException;

    public void uninstallPackage(Package pkg, boolean stopImmediately) throws PackageException;

    /**
     * Both access forms return the same package contents, as a stream or as a file.
     */
    public InputStream getPackageAsStream(Package service) throws IOException;

    public File getPackageAsFile(Package service) throws IOException;
}
