package com.garnetor.wasp.tools.deployment.jarpackagerimpl;

import com.garnetor.util.xml.DOMWriter;
import com.garnetor.wasp.Constants;
import com.garnetor.wasp.tools.deployment.jarpackager.ArchiveEntry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLWriter;

/**
 * Archive entry whose bytes are a serialized WSDL Definition rather than a file on disk.
 */
public class DefinitionArchiveEntryImpl implements ArchiveEntry {

    private String path;
    private Definition definition;
    private static WSDLWriter writer;
    private static WSDLException writerError;

    static {
        // One writer is shared by all entries. If the factory fails, it stays null and the failure
        // is reported when an entry with a definition is read.
        WSDLWriter tmp;
        try {
            tmp = WSDLFactory.newInstance().newWSDLWriter();
        } catch (WSDLException e) {
            tmp = null;
            writerError = e;
        }
        writer = tmp;
    }


    public DefinitionArchiveEntryImpl(String path, Definition def) {
        this.path = path;
        this.definition = def;
    }

    /*
     * Get the path how the entry should be stored in the package.
     * @return The path how the entry should be stored in the package
     */
    public String getPathInPackage() {
        return path;
    }

    /*
     * Gets the InputStream giving the data of the entry.
     * @return The InputStream giving the data of the entry.
     */
    public InputStream getInputStream() throws IOException {
        //this is not exactly good solution. it would be better to create chained input stream
        //that reads from the Definition
        if (writer != null && definition != null) {
            String string;
            try {
                string = DOMWriter.serialize(writer.getDocument(definition), true);
                // Written as UTF-8; the whole document is held in memory before it is streamed.
                byte[] array = string.getBytes(Constants.UTF_8);
                return new ByteArrayInputStream(array);
            } catch (WSDLException e) {
                // A serialization failure is reported to the caller as an IOException.
                IOException ioe = new IOException("Cannot serialize WSDL definition for " + path);
                ioe.initCause(e);
                throw ioe;
            } catch (UnsupportedEncodingException e) {
                return new ByteArrayInputStream(new byte[0]);
            }
        } else {
            if (writer == null && definition != null) {
                IOException ioe = new IOException("WSDL writer could not be created");
                ioe.initCause(writerError);
                throw ioe;
            }
            return new ByteArrayInputStream(new byte[0]);
        }
    }
}
