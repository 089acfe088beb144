/*
 * Parses descriptors from a URL or a stream into DeploymentDescriptorImpl objects and caches each
 * one by its location. Later reads of the same location return the cached object. With resolving
 * on, each dependency is read by its package name. Registered loaders are asked first and then the
 * parent builder, so dependencies load recursively and share the same cache. A descriptor that
 * fails while its dependencies are being resolved or it is being finalised is removed from the
 * cache. The resolving mode must be set before read is called, because it is read during each
 * call.
 */
package com.ixretia.wasp.dd;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import com.ixretia.wasp.dd.xml.XMLUtils;

import org.ixretia.wasp.dd.Builder;
import org.ixretia.wasp.dd.BuilderFactory;
import org.ixretia.wasp.dd.Dependency;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.w3c.dom.Document;

/**
 * Reads descriptors and keeps each one by its location until it is removed. In resolving mode 1
 * the dependencies of a descriptor are read too, by their names: through the registered loaders,
 * then through the parent builder.
 */
public class BuilderImpl extends Builder {

    /**
     * Creates the builders; registered by the runtime as "org.ixretia.wasp.dd.BuilderFactory".
     */
    public static class BuilderFactoryImpl implements BuilderFactory {

        /**
         * Each builder is new, with its own empty cache, no loaders and no parent.
         */
        public Builder createBuilder() throws DeploymentException {
            return new BuilderImpl();
        }
    }

    /**
     * Finds the location of a package's descriptor from the package's name.
     */
    public interface Loader {

        /**
         * Returns the URL of the descriptor of the named package, or null if it is unknown here.
         */
        public String getLocation(QName packageName);
    }

    /**
     * Maps each location string to the descriptor parsed from it.
     */
    private HashMap descriptors = new HashMap();
    /**
     * Loaders are asked in registration order, and the first location that is not null is used.
     */
    private List loaders = new Vector();
    private Builder parentBuilder;
    private int resolvingMode = RESOLVING_OFF;

    /**
     * The descriptor is built in memory only. It gets no location and does not enter the cache.
     */
    public DeploymentDescriptor create(String name, String targetNamespace, String version) {
        DeploymentDescriptorImpl dd = new DeploymentDescriptorImpl();
        dd.setName(name);
        dd.setTargetNamespace(targetNamespace);
        dd.setVersion(version);
        return dd;
    }

    /**
     * A cached location is returned without opening the URL. Otherwise the stream is opened, read
     * and always closed, and an I/O failure becomes a DeploymentException.
     */
    public DeploymentDescriptor read(String url) throws DeploymentException {
        DeploymentDescriptor dd = (DeploymentDescriptor) descriptors.get(url);
        if (dd != null) return dd;
        try {
            InputStream is = new URL(url).openStream();
            try {
                return read(url, is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new DeploymentException("Cannot read deployment descriptor " + url, e);
        }
    }

    public DeploymentDescriptor read(String url, InputStream is) throws DeploymentException {
        DeploymentDescriptor dd = (DeploymentDescriptor) descriptors.get(url);
        // When the location is already cached, the given stream is left unread and the caller
        // still has to close it.
        if (dd != null) return dd;
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The location is passed as the system id so relative references inside the document
            // resolve against it.
            doc = factory.newDocumentBuilder().parse(is, url);
        } catch (Exception e) {
            throw new DeploymentException("Cannot parse deployment descriptor " + url, e);
        }
        dd = new DeploymentDescriptorImpl();
        dd.setLocation(url);
        XMLUtils.parseNode(dd, doc.getDocumentElement());
        // The descriptor is cached before its dependencies are read. A cycle such as A needing B
        // needing A therefore gets the cached A back instead of reading it again without end.
        descriptors.put(url, dd);
        try {
            if (resolvingMode == RESOLVING_ON) {
                for (Iterator it = dd.getDependencies().iterator(); it.hasNext();) {
                    DependencyImpl dependency = (DependencyImpl) it.next();
                    dependency.setReferredDeploymentDescriptor(read(dependency.getReferredName()));
                }
            }
            // The second argument is true when dependencies were not read above.
            XMLUtils.finalizeDescriptor(dd, resolvingMode != RESOLVING_ON);
        } catch (DeploymentException e) {
            // Only this descriptor is uncached. Dependencies that were read successfully during
            // this call stay in the cache.
            descriptors.remove(url);
            throw e;
        }
        return dd;
    }

    /**
     * Reads the named package from the first loader that knows it and caches it by that location.
     * If no loader knows it, the lookup is handed to the parent builder.
     */
    public DeploymentDescriptor read(QName name) throws DeploymentException {
        for (Iterator it = loaders.iterator(); it.hasNext();) {
            String location = ((Loader) it.next()).getLocation(name);
            if (location != null) return read(location);
        }
        if (parentBuilder != null) {
            // The parent takes this builder's mode before the lookup and keeps it afterwards.
            parentBuilder.setResolvingMode(resolvingMode);
            return parentBuilder.read(name);
        }
        throw new DeploymentException("Package " + name + " not found");
    }

    public void setResolvingMode(int mode) {
        resolvingMode = mode;
    }

    /**
     * Forgets the descriptor read from the given location.
     */
    public void remove(String url) {
        // The next read of this location parses it again.
        descriptors.remove(url);
    }

    public void setParrentBuilder(Builder parentBuilder) {
        this.parentBuilder = parentBuilder;
    }

    public void registerLoader(Loader loader) {
        loaders.add(loader);
    }
}
