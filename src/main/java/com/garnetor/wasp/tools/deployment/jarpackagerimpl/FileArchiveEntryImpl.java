/*
 * Pairs a path inside the package with a file on disk, whose bytes are read only when a stream is
 * asked for.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Archive entry whose bytes are a file on disk.
 */
public class FileArchiveEntryImpl implements ArchiveEntry {

    private String path;
    private File file;

    public FileArchiveEntryImpl(String pathInPackage, File file) {
        this.path = pathInPackage;
        this.file = file;
    }

    public String getPathInPackage() {
        return path;
    }

    public InputStream getInputStream() throws IOException {
        // Each call opens a new stream that the caller must close; a missing file fails here, not
        // at construction.
        return new FileInputStream(file);
    }
}
