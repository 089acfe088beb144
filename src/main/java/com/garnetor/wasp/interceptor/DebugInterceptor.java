/*
 * Records the raw request and response bodies of debug-enabled service bindings by wrapping a
 * connection's messages in copying wrappers and appending the copies to a per-binding file.
 * intercept must run twice for a connection: the first call finds no buffers, looks up the binding
 * and, if debug is on, installs two buffers and the wrappers; the second call removes the buffers
 * and hands them to write. The buffers pass between those two calls only through the copies map,
 * keyed by connection. write and cleanFile lock the instance, so appending to a file and emptying
 * it never overlap.
 */
package com.garnetor.wasp.interceptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.WeakHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.InputMessageWrapper;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.garnetor.wasp.server.InvalidEndpointPathException;
import org.garnetor.wasp.server.config.ServiceBindingConfig;

/**
 * Writes the requests and responses of the bindings that have debug on into the file debug.txt of
 * their package directory (of the WASP location for bindings of the main configuration).
 */
public class DebugInterceptor implements TransportInterceptor
{
    /**
     * Name of the file, inside the binding's reference location or else the WASP location, that
     * records are appended to.
     */
    public static final String DEBUG_FILE = "debug.txt";

    /**
     * The copies of the messages of each connection seen on its way in.
     */
    private final Map copies = Collections.synchronizedMap(new WeakHashMap());

    public void load(Configurable config)
    {
    }

    public void destroy()
    {
    }

    public void intercept(Connection connection, InterceptorChain chain, int position)
    {
        // Removing the buffers, not just reading them, ends the pairing: a connection gets one
        // record, and a third call would look up the binding and start capturing afresh.
        ByteArrayOutputStream[] copy = (ByteArrayOutputStream[]) copies.remove(connection);
        String path = connection.getURI().getPath();
        if (copy != null)
        {
            write(connection, path, copy);
            return;
        }
        // GET requests are looked up among GetServiceBinding entries and all others among
        // ServiceBinding entries; no binding, or debug off, means nothing is captured.
        ServiceBindingConfig binding = getBinding(path, connection.getMethod() == TransportMethod.GET);
        if (binding == null || !binding.isDebug())
        {
            return;
        }
        // Index 0 collects the request bytes and index 1 the response bytes; the weak map lets the
        // pair go once a connection that never gets its second call is no longer reachable.
        copy = new ByteArrayOutputStream[] {new ByteArrayOutputStream(), new ByteArrayOutputStream()};
        copies.put(connection, copy);
        // A direction with no message is left unwrapped, so its buffer stays empty and its section
        // of the record is blank.
        if (connection.getInputMessage() != null)
        {
            connection.setInputMessage(new CopyingInputMessage(connection.getInputMessage(), copy[0]));
        }
        if (connection.getOutputMessage() != null)
        {
            connection.setOutputMessage(new CopyingOutputMessage(connection.getOutputMessage(), copy[1]));
        }
    }

    private void write(Connection connection, String path, ByteArrayOutputStream[] copy)
    {
        // Any failure, from a path with no binding to an error while writing, is caught below and
        // never reaches the interceptor's caller.
        try
        {
            File file = getFile(path);
            synchronized (this)
            {
                OutputStream out = new FileOutputStream(file, true);
                try
                {
                    // Record layout: a header line with date, method and path, then the request
                    // bytes, a response separator line, the response bytes and a closing newline.
                    out.write(("==== " + new Date() + " " + connection.getMethod() + " " + path + "\n").getBytes("UTF-8"));
                    copy[0].writeTo(out);
                    out.write("\n---- response\n".getBytes("UTF-8"));
                    copy[1].writeTo(out);
                    out.write('\n');
                }
                finally
                {
                    out.close();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Empties the debug file of the binding path.
     */
    public void cleanFile(String path) throws InvalidEndpointPathException, IOException
    {
        File file = getFile(path);
        synchronized (this)
        {
            if (file.exists())
            {
                // Opening without append cuts the file to zero length; the exists check keeps a
                // missing file from being created.
                new FileOutputStream(file).close();
            }
        }
    }

    private File getFile(String path) throws InvalidEndpointPathException
    {
        // Tries the ServiceBinding entry first and the GetServiceBinding entry second, so a path
        // of either kind gets a file.
        ServiceBindingConfig binding = getBinding(path, false);
        if (binding == null)
        {
            binding = getBinding(path, true);
        }
        if (binding == null)
        {
            throw new InvalidEndpointPathException("No binding at " + path);
        }
        String location = getConfigurator().getConfigurable(binding).getReferenceLocation();
        if (location == null)
        {
            location = getConfigurator().getWaspLocation();
        }
        // Spaces are escaped so that URI.create accepts the location; new File(URI) then needs an
        // absolute file: URI.
        return new File(new File(URI.create(location.replace(" ", "%20"))), DEBUG_FILE);
    }

    private static ServiceBindingConfig getBinding(String path, boolean get)
    {
        Configurable config = getConfigurator().getConfigurable(get ? "GetServiceBinding" : "ServiceBinding", path);
        return config == null ? null : (ServiceBindingConfig) config.narrow(ServiceBindingConfig.class);
    }

    private static Configurator getConfigurator()
    {
        return (Configurator) Context.getInstance("org.garnetor.config.Configurator");
    }

    /**
     * An input message that also writes every byte read from it into a stream.
     */
    public static class CopyingInputMessage extends InputMessageWrapper
    {
        private final OutputStream copy;

        public CopyingInputMessage(InputMessage message, OutputStream copy)
        {
            super(message);
            this.copy = copy;
        }

        public int read() throws IOException
        {
            int rv = super.read();
            if (rv != -1)
            {
                copy.write(rv);
            }
            return rv;
        }

        public int read(byte[] b, int off, int len) throws IOException
        {
            int rv = super.read(b, off, len);
            // Only a positive count is copied; 0 and -1 (end of stream) add nothing to the copy.
            if (rv > 0)
            {
                copy.write(b, off, rv);
            }
            return rv;
        }
    }

    /**
     * An output message that also writes every byte written to it into a stream.
     */
    public static class CopyingOutputMessage extends OutputMessage
    {
        private final OutputMessage message;
        private final OutputStream copy;

        public CopyingOutputMessage(OutputMessage message, OutputStream copy)
        {
            this.message = message;
            this.copy = copy;
        }

        public void setStatusCode(int code)
        {
            message.setStatusCode(code);
        }

        public void setContentType(String type)
        {
            message.setContentType(type);
        }

        public void setStringHeader(String name, String value)
        {
            message.setStringHeader(name, value);
        }

        public void setMultipartType(String type) throws IOException
        {
            message.setMultipartType(type);
        }

        public void nextPart() throws IOException
        {
            message.nextPart();
        }

        /**
         * The real message is written first, so bytes that fail to go out are not recorded;
         * status, content type and headers reach only the real message, never the copy.
         */
        public void write(int b) throws IOException
        {
            message.write(b);
            copy.write(b);
        }

        public void write(byte[] b, int off, int len) throws IOException
        {
            message.write(b, off, len);
            copy.write(b, off, len);
        }

        public void flush() throws IOException
        {
            message.flush();
        }

        /**
         * Only the wrapped message is closed; the copy stream is left open for its owner to read.
         */
        public void close() throws IOException
        {
            message.close();
        }
    }
}
