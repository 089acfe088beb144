/*
 * Turns package content into jar entries: start writes the optional manifest and then the
 * descriptor, and addItems expands each item list into archive entries and copies their bytes
 * under a base directory. One set of written names is shared by all these steps, so a name seen
 * before is skipped and the first writer of a name wins, which keeps JarOutputStream from
 * rejecting a duplicate entry. Server lists are written in the fixed order classes, libs, WSDLs,
 * other files.
 */
package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;
import com.garnetor.wasp.tools.deployment.jarpackager.ClientPackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.ContentItem;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageContent;
import com.garnetor.wasp.tools.deployment.jarpackager.PackageCreator;
import com.ixretia.wasp.dd.WriterImpl;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Writes packages. A server package keeps its descriptor in WASP-INF/package.xml, classes in
 * WASP-INF/classes, libraries in WASP-INF/lib and WSDLs in WASP-INF/wsdl; other files go to the
 * root. A client package is put on the client's class path whole, so its classes are at the root.
 */
public class PackageCreatorImpl implements PackageCreator {

    private static final String DD_PATH = "WASP-INF/package.xml";
    private static final String CLASSES_PATH = "WASP-INF/classes/";
    private static final String LIB_PATH = "WASP-INF/lib/";
    private static final String WSDL_PATH = "WASP-INF/wsdl/";

    public void makePackage(JarOutputStream jos, PackageContent content, Manifest manifest) throws Exception {
        Set written = start(jos, content, manifest);
        addItems(jos, content.getClasses(), CLASSES_PATH, written);
        addItems(jos, content.getLibs(), LIB_PATH, written);
        addItems(jos, content.getWSDLs(), WSDL_PATH, written);
        // Other files get an empty base, so they land at the jar root beside WASP-INF.
        addItems(jos, content.getOtherFiles(), "", written);
        jos.finish();
    }

    public void makeClientPackage(JarOutputStream jos, ClientPackageContent content, Manifest manifest) throws Exception {
        Set written = start(jos, content, manifest);
        // Same descriptor path as the server package, but classes go to the root instead of
        // WASP-INF/classes.
        addItems(jos, content.getClasses(), "", written);
        addItems(jos, content.getOtherFiles(), "", written);
        jos.finish();
    }

    /**
     * Must run before addItems: the manifest, when given, becomes the first entry and the
     * descriptor follows; the descriptor check comes before any byte is written, so failing
     * content leaves the stream untouched.
     */
    private Set start(JarOutputStream jos, ClientPackageContent content, Manifest manifest) throws Exception {
        if (content.getDeploymentDescriptor() == null) {
            throw new IllegalArgumentException("Package content has no deployment descriptor");
        }
        Set written = new HashSet();
        if (manifest != null) {
            jos.putNextEntry(new ZipEntry(JarFile.MANIFEST_NAME));
            manifest.write(jos);
            jos.closeEntry();
            written.add(JarFile.MANIFEST_NAME);
        }
        jos.putNextEntry(new ZipEntry(DD_PATH));
        new WriterImpl.WriterFactoryImpl().createWriter().write(content.getDeploymentDescriptor(), jos);
        jos.closeEntry();
        // Recording the manifest and descriptor names stops a content item with the same path from
        // writing a second entry.
        written.add(DD_PATH);
        return written;
    }

    private void addItems(JarOutputStream jos, List items, String base, Set written) throws IOException {
        Vector entries = new Vector();
        // entriesURIs is new per list, so it only removes duplicates within one list; clashes
        // across lists, or with the manifest or descriptor, are caught by written.
        Set entriesURIs = new HashSet();
        for (Iterator it = items.iterator(); it.hasNext();) {
            ((ContentItem) it.next()).expand(entries, entriesURIs);
        }
        byte[] buffer = new byte[4096];
        for (Iterator it = entries.iterator(); it.hasNext();) {
            ArchiveEntry entry = (ArchiveEntry) it.next();
            // Backslashes become slashes so Windows-style paths give valid zip names: base
            // "WASP-INF/classes/" and "pkg\Echo.class" give "WASP-INF/classes/pkg/Echo.class".
            String name = base + entry.getPathInPackage().replace('\\', '/');
            // Set.add returns false for a name already written, so a later duplicate is dropped
            // without error.
            if (!written.add(name)) continue;
            jos.putNextEntry(new ZipEntry(name));
            InputStream is = entry.getInputStream();
            try {
                int read;
                while ((read = is.read(buffer)) > 0) {
                    jos.write(buffer, 0, read);
                }
            } finally {
                // Closed in finally so a failed copy still releases the file or resource stream.
                is.close();
            }
            jos.closeEntry();
        }
    }
}
