/*
 * Turns a deployment descriptor into XML: XMLUtils.unparseToDOM builds a DOM tree, and DOMWriter
 * serializes it to the stream as UTF-8. The factory returns a new writer on each call, and the
 * writer keeps no state between writes.
 */
package com.ixretia.wasp.dd;

import java.io.IOException;
import java.io.OutputStream;

import com.garnetor.util.xml.DOMWriter;
import com.ixretia.wasp.dd.xml.XMLUtils;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentException;
import org.ixretia.wasp.dd.Writer;
import org.ixretia.wasp.dd.WriterFactory;

/**
 * Writes a descriptor as package.xml, in UTF-8.
 */
public class WriterImpl extends Writer {

    /**
     * Creates the writers; registered by the runtime as "org.ixretia.wasp.dd.WriterFactory".
     */
    public static class WriterFactoryImpl implements WriterFactory {

        public Writer createWriter() {
            return new WriterImpl();
        }
    }

    public void write(DeploymentDescriptor dd, OutputStream os) throws IOException, DeploymentException {
        DOMWriter.serialize(XMLUtils.unparseToDOM(dd), os, "UTF-8", true);
    }
}
