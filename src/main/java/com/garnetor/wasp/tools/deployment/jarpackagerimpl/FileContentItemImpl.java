package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;

import java.io.IOException;
import java.util.Set;
import java.util.Vector;

/**
 * A file, or the files of a directory selected by the include and exclude patterns, put under
 * pathPrefixInPackage. A single file is stored as pathInPackage when that is given.
 */
public class FileContentItemImpl implements ContentItem {

    private String path;
    private String pathPrefixInPackage;
    private String pathInPackage;
    String includes;
    String excludes;
    boolean deep;

    public FileContentItemImpl(String path, String pathPrefixInPackage, String pathInPackage,
                               String excludes, String includes, boolean deep) {
        this.path = path;
        this.pathPrefixInPackage = pathPrefixInPackage;
        this.pathInPackage = pathInPackage;
        this.excludes = excludes;
        this.includes = includes;
        this.deep = deep;
    }

    public String getPath() {
        return path;
    }

    public String getPathPrefixInPackage() {
        return pathPrefixInPackage;
    }

    public String getPathInPackage() {
        return pathInPackage;
    }

    public void expand(Vector entries, Set entriesURIs) throws IOException {
        FileExpander.instance().expand(this, entries, entriesURIs);
    }
}
