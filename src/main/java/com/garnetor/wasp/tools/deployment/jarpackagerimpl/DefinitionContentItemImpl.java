/*
 * Pairs a parsed WSDL definition with its path in the package; expanding adds one
 * DefinitionArchiveEntryImpl for that path unless an earlier item already took it.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.DefinitionContentItem;

import java.util.Set;
import java.util.Vector;

import javax.wsdl.Definition;

/**
 * A WSDL definition stored as pathPrefix and fileName.
 */
public class DefinitionContentItemImpl implements DefinitionContentItem {

    private String path;
    private Definition definition;

    public DefinitionContentItemImpl(String pathPrefix, Definition definition, String fileName) {
        // Joins with exactly one slash: prefix "svc" or "svc/" with "echo.wsdl" both give
        // "svc/echo.wsdl"; a null or empty prefix gives the bare file name.
        this.path = (pathPrefix == null || pathPrefix.length() == 0) ? fileName
                : pathPrefix + (pathPrefix.endsWith("/") ? "" : "/") + fileName;
        this.definition = definition;
    }

    public Definition getDefinition() {
        return definition;
    }

    public void expand(Vector entries, Set entriesURIs) {
        // A path already present is skipped silently, so the first item for a path wins.
        if (!entriesURIs.contains(path)) {
            entries.add(new DefinitionArchiveEntryImpl(path, definition));
            entriesURIs.add(path);
        }
    }
}
