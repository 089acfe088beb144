package com.garnetor.wasp.tools.deployment.jarpackager;

import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Writes package content as a jar.
 */
public interface PackageCreator {

    /**
     * Writes a server package; manifest may be null.
     */
    void makePackage(JarOutputStream jos, PackageContent content, Manifest manifest) throws Exception;

    /**
     * Writes a client package; manifest may be null.
     */
    void makeClientPackage(JarOutputStream jos, ClientPackageContent content, Manifest manifest) throws Exception;
}
