package com.garnetor.wasp.tools.deployment.jarpackager;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

/**
 * Something put into a package: a class, a resource, a file or a directory, a WSDL.
 */
public interface ContentItem {

    /**
     * Adds the ArchiveEntries this item stands for to entries, skipping paths already in
     * entriesURIs, and records the paths added there.
     */
    void expand(Vector entries, Set entriesURIs) throws IOException;
}
