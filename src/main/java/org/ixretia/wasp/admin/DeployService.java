/*
 * Deployment operations on service packages within contexts: listing, lookup, fetching a package
 * or its deployment descriptor, deploying and undeploying. Archive and descriptor bytes travel in
 * a MessageAttachment, not as streams or files.
 */
package org.ixretia.wasp.admin;

import org.garnetor.wasp.MessageAttachment;

public interface DeployService {

    public String[] getContexts ();

    public PackageInfo[] getAllPackages ();

    public PackageInfo[] getPackages (String name);

    /**
     * This overload returns package information; the overload taking an attachment fills that
     * attachment with the package itself.
     */
    public PackageInfo getPackage (Package service) ;

    public PackageInfo findPackage (String name, String context, String providerID) ;

    public void getPackageDD (Package service, MessageAttachment attachment) throws PackageException ;

    /**
     * The new package's archive is read from the attachment; loadBalancing is passed through as
     * given.
     */
    public Package deployPackage (String name, String context, boolean loadBalancing, MessageAttachment attachment) throws PackageException ;

    public void undeployPackage (Package pkg, boolean stopImmediately) throws PackageException ;

    public void getPackage (Package pkg, MessageAttachment attachment) throws PackageException ;


}
