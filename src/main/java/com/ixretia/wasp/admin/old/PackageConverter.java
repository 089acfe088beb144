/*
 * Converts a package jar of the old layout into the current layout and writes it to a stream the
 * caller supplies and must close. The two root descriptor files are read first. ConfigConverter
 * turns them into one descriptor, which is serialised into the new jar before any other entry.
 * While copying, the endpoints' WSDL URIs decide which entries go under WASP-INF/wsdl. Every other
 * file is placed by its extension.
 */
package com.ixretia.wasp.admin.old;

import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.WriterImpl;
import com.ixretia.wasp.dd.old.ConfigConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.ixretia.wasp.admin.PackageException;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.ServiceEndpoint;

/**
 * Converts a package of the old format (config.xml and package.xml at the root of the jar, beside
 * the classes) into the current one: the descriptor made by ConfigConverter goes to
 * WASP-INF/package.xml, the WSDL files the endpoints name to WASP-INF/wsdl, jars to WASP-INF/lib
 * and everything else to WASP-INF/classes.
 */
public class PackageConverter {

    private static final String CONFIG_NAME = "config.xml";
    private static final String PACKAGE_NAME = "package.xml";

    /**
     * The old jar is always closed by the finally block, even on failure, but newJar stays open.
     * An entry that has already been written stays in newJar if a later step throws.
     */
    public static void convertPackageFromJar(File oldJar, JarOutputStream newJar) throws IOException, PackageException {
        JarFile jar = new JarFile(oldJar);
        try {
            JarEntry config = jar.getJarEntry(CONFIG_NAME);
            JarEntry pckg = jar.getJarEntry(PACKAGE_NAME);
            // Both files must exist at the root of the jar. A missing one stops the conversion
            // before anything has been written to newJar.
            if (config == null || pckg == null) {
                throw new PackageException("Package " + oldJar.getName() + " has no " +
                    CONFIG_NAME + " or " + PACKAGE_NAME);
            }
            DeploymentDescriptor dd;
            try {
                dd = ConfigConverter.configToDd(new BuilderImpl.BuilderFactoryImpl().createBuilder(), jar.getInputStream(config), jar.getInputStream(pckg));
            } catch (DeploymentException e) {
                throw new PackageException("Cannot convert package " + oldJar.getName(), e);
            }

            // Only URIs that exactly equal an entry name take effect below. For example,
            // "wsdl/echo.wsdl" moves the entry of that name, while an absolute URL matches no
            // entry.
            Set wsdls = new HashSet();
            for (Iterator it = dd.getServiceEndpoints().values().iterator(); it.hasNext();) {
                String uri = ((ServiceEndpoint) it.next()).getWsdlURI();
                if (uri != null) wsdls.add(uri);
            }

            ByteArrayOutputStream ddBytes = new ByteArrayOutputStream();
            try {
                new WriterImpl.WriterFactoryImpl().createWriter().write(dd, ddBytes);
            } catch (DeploymentException e) {
                throw new PackageException("Cannot write package descriptor", e);
            }
            // The descriptor is buffered in memory first, so it is complete before it is copied in
            // as the new jar's first entry.
            copy(new ByteArrayInputStream(ddBytes.toByteArray()), "WASP-INF/package.xml", newJar);

            for (Enumeration en = jar.entries(); en.hasMoreElements();) {
                JarEntry entry = (JarEntry) en.nextElement();
                String name = entry.getName();
                // Only the root entries config.xml and package.xml are dropped. A config.xml in a
                // subfolder goes to classes like any other file. All META-INF content, including
                // the old manifest, is skipped.
                if (entry.isDirectory() || name.equals(config.getName()) || name.equals(pckg.getName()) || name.startsWith("META-INF/")) continue;
                String newName;
                if (wsdls.contains(name)) {
                    newName = "WASP-INF/wsdl/" + name;
                } else if (name.endsWith(".jar")) {
                    // Jars are flattened to their base name, so "lib/ext/a.jar" becomes
                    // "WASP-INF/lib/a.jar". Two jars with the same base name would give a
                    // duplicate entry, which JarOutputStream rejects with an exception.
                    newName = "WASP-INF/lib/" + name.substring(name.lastIndexOf('/') + 1);
                } else {
                    newName = "WASP-INF/classes/" + name;
                }
                copy(jar.getInputStream(entry), newName, newJar);
            }
        } finally {
            jar.close();
        }
    }

    /**
     * Writes the whole stream as one new entry, closes the input stream whether or not the copy
     * succeeds, and closes the entry so the next one can start.
     */
    private static void copy(InputStream is, String name, JarOutputStream jos) throws IOException {
        jos.putNextEntry(new JarEntry(name));
        byte[] buffer = new byte[4096];
        int read;
        try {
            // read returns -1 at the end of the stream, which ends the loop. The buffer is never
            // empty, so 0 is not returned here.
            while ((read = is.read(buffer)) > 0) {
                jos.write(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        jos.closeEntry();
    }
}
