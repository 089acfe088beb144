package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.IOException;
import java.io.InputStream;

/**
 * One file of a package: where it goes and its data.
 */
public interface ArchiveEntry {

    /**
     * Gets the path how the entry should be stored in its part of the package.
     */
    String getPathInPackage();

    /**
     * Gets the InputStream giving the data of the entry.
     */
    InputStream getInputStream() throws IOException;
}
