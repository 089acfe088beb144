/*
 * Runs a server transport on com.sun.net.httpserver. start builds the server through the
 * overridable createServer and binds one context at "/", so every path reaches serve. serve wraps
 * each exchange in a JettyConnection, whose Request reads the request body and whose Response
 * buffers the reply, calls the current ConnectionHandler, then sends the buffered reply. The
 * server and executor are set and cleared under the object's lock, so a stopped transport can
 * start again. Subclasses change the scheme, default port, config class and server creation.
 */
package com.garnetor.transport.http.server;

import com.garnetor.debug.Category;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportStartException;
import org.garnetor.transport.URI;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.config.HttpServerConfig;
import org.garnetor.transport.server.ConnectionHandler;

/**
 * The HTTP server transport, on the JDK's HTTP server. It listens on the port of its
 * configuration (or of the URI it is started with), serves each request in a pool of minThreads
 * to maxThreads threads and hands it to the connection handler as a Connection: the request is
 * its input message, the response it fills its output message. maxReadTime (ms) bounds the
 * reading of a request; the JDK's server takes it once, from the first server made.
 */
public class Jetty implements Transport {
    private static final Category log = Category.getCategory(Jetty.class.getName());

    private static HashSet methods = new HashSet(4);

    static {
        methods.add(TransportMethod.POST);
        methods.add(TransportMethod.GET);
        methods.add(TransportMethod.PUT);
        methods.add(TransportMethod.DELETE);
    }

    /**
     * Set by load, which must run before start, since start reads the thread counts and read time
     * from it unconditionally.
     */
    protected HttpServerConfig config;
    private ConnectionHandler handler;
    private HttpServer server;
    private ThreadPoolExecutor executor;

    public void load(Configurable configurable) {
        // narrow gives the config view of the class getConfigClass returns, so a subclass gets its
        // own settings type (Jettys reads HttpsServerConfig).
        config = (HttpServerConfig) configurable.narrow(getConfigClass());
    }

    protected Class getConfigClass() {
        return HttpServerConfig.class;
    }

    public void destroy() {
        stop();
    }

    public int getType() {
        return SERVER;
    }

    public Set getMethods() {
        return methods;
    }

    protected String getScheme() {
        return "http";
    }

    /**
     * Listens on the host and port of the URI when it gives them, else on every address and the
     * configured port (the default port when none is configured).
     */
    public synchronized void start(URI base) throws TransportStartException {
        if (server != null) {
            return;
        }
        // Port order is the URI's port, then a positive configured port, then getDefaultPort. A
        // URI port of 0 is passed through, so the system picks a free port and getPort reports the
        // real one.
        int port = (base != null && base.getPort() >= 0) ? base.getPort() : (config.getPort() > 0 ? config.getPort() : getDefaultPort());
        String host = (base == null) ? null : base.getHost();
        // Thread counts are clamped: a minimum of 0 becomes 1, and a maximum below the minimum is
        // raised to it, e.g. min 4, max 2 gives 4 and 4.
        int minThreads = Math.max(1, config.getMinThreads());
        int maxThreads = Math.max(minThreads, config.getMaxThreads());
        // The property counts seconds, so milliseconds round up: 2500 gives (2500+999)/1000 = 3. A
        // value already set on the command line is left alone.
        if (config.getMaxReadTime() > 0 && System.getProperty("sun.net.httpserver.maxReqTime") == null) {
            System.setProperty("sun.net.httpserver.maxReqTime", String.valueOf((config.getMaxReadTime() + 999) / 1000));
        }
        try {
            server = createServer(host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port));
        } catch (Exception e) {
            // Any failure to build or bind, including key store errors from a subclass, surfaces
            // as TransportStartException and leaves server null, so isStarted stays false.
            throw new TransportStartException(e);
        }
        // The SynchronousQueue holds no tasks, so each request gets a thread until maxThreads are
        // busy; beyond that, CallerRunsPolicy runs it on the server's own dispatch thread. Threads
        // above minThreads end after 60 idle seconds.
        executor = new ThreadPoolExecutor(minThreads, maxThreads, 60, TimeUnit.SECONDS, new SynchronousQueue(),
                new ThreadPoolExecutor.CallerRunsPolicy());
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        log.info(getScheme() + " server transport listens on port " + getPort());
    }

    protected HttpServer createServer(InetSocketAddress address) throws Exception {
        return HttpServer.create(address, 0);
    }

    public synchronized void stop() {
        if (server != null) {
            // Stops at once without waiting for open exchanges; shutdown then lets running handler
            // calls finish but accepts no new ones.
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }

    public synchronized boolean isStarted() {
        return server != null;
    }

    /** The port listened on, or -1 when stopped. */
    public synchronized int getPort() {
        return (server == null) ? -1 : server.getAddress().getPort();
    }

    public synchronized ConnectionHandler setHandler(ConnectionHandler newHandler) {
        ConnectionHandler old = handler;
        handler = newHandler;
        return old;
    }

    /**
     * The path of a URI on this server's scheme and port, else null.
     */
    public String getLocalPath(URI uri) {
        int port = getPort();
        if (port < 0 || !getScheme().equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        int uriPort = (uri.getPort() < 0) ? getDefaultPort() : uri.getPort();
        return (uriPort == port) ? uri.getPath() : null;
    }

    protected int getDefaultPort() {
        return 80;
    }

    public Endpoint[] getAbsolutePath(String path) throws MalformedURLException {
        int port = getPort();
        if (port < 0) {
            return null;
        }
        InetAddress address = server.getAddress().getAddress();
        String host;
        // A wildcard bind has no single address, so the local host name stands in, or "localhost"
        // when it cannot be resolved; a specific bind gives its literal IP.
        if (address.isAnyLocalAddress()) {
            try {
                host = InetAddress.getLocalHost().getHostName();
            } catch (IOException e) {
                host = "localhost";
            }
        } else {
            host = address.getHostAddress();
        }
        return new Endpoint[] {new Endpoint(getScheme() + "://" + host + ":" + port + path)};
    }

    /** A server transport makes no client connections. */
    public ClientConnection newConnection(URI uri, TransportMethod method, Properties properties) {
        return null;
    }

    /**
     * Hands the request to the handler and sends the response it filled: 405 for a method the
     * transport does not know, 503 without a handler, 500 when the handler fails.
     */
    void serve(HttpExchange exchange) throws IOException {
        JettyConnection connection = null;
        try {
            // Copied once, so a setHandler during the request cannot swap handlers between the
            // null check and the call.
            ConnectionHandler handler = this.handler;
            TransportMethod method;
            try {
                // A name TransportMethod cannot parse ends the exchange with 405; length -1 tells
                // the JDK server that no body follows.
                method = TransportMethod.fromString(exchange.getRequestMethod());
            } catch (RuntimeException e) {
                exchange.sendResponseHeaders(OutputMessage.SC_METHOD_NOT_ALLOWED, -1);
                return;
            }
            if (handler == null) {
                exchange.sendResponseHeaders(OutputMessage.SC_SERVICE_UNAVAILABLE, -1);
                return;
            }
            connection = new JettyConnection(exchange, method);
            try {
                handler.handle(connection);
            } catch (Exception e) {
                log.error("The handler failed on " + exchange.getRequestURI(), e);
                // If the handler already sent the response, nothing more can change. Otherwise the
                // partial body is dropped, and 500 goes out with any headers the handler had set.
                if (!connection.response.sent) {
                    connection.response.body.reset();
                    connection.response.statusCode = OutputMessage.SC_INTERNAL_ERROR;
                }
            }
            connection.response.send();
        } finally {
            exchange.close();
        }
    }

    /** One request and its response. */
    class JettyConnection implements Connection {
        private HttpExchange exchange;
        private TransportMethod method;
        private URI uri;
        private InputMessage input;
        private OutputMessage output;
        /**
         * serve always sends this Response, even after setOutputMessage installs another message,
         * so a replacement reaches the client only by writing into this one.
         */
        Response response;

        JettyConnection(HttpExchange exchange, TransportMethod method) throws MalformedURLException {
            this.exchange = exchange;
            this.method = method;
            String target = exchange.getRequestURI().toString();
            if (target.indexOf("://") < 0) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null) {
                    host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
                }
                target = getScheme() + "://" + host + target;
            }
            this.uri = new Endpoint(target);
            this.response = new Response(exchange);
            this.input = new Request(exchange);
            this.output = response;
        }

        public URI getURI() {
            return uri;
        }

        public String getRemoteAddress() {
            return exchange.getRemoteAddress().getAddress().getHostAddress();
        }

        public TransportMethod getMethod() {
            return method;
        }

        public InputMessage getInputMessage() {
            return input;
        }

        public void setInputMessage(InputMessage message) {
            input = message;
        }

        public OutputMessage getOutputMessage() {
            return output;
        }

        public void setOutputMessage(OutputMessage message) {
            output = message;
        }
    }

    /** The request: its headers and body. */
    static class Request extends InputMessage {
        private HttpExchange exchange;
        private InputStream body;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
            this.body = exchange.getRequestBody();
        }

        public int getStatusCode() {
            return SC_OK;
        }

        public Set getHeaderNames() {
            return exchange.getRequestHeaders().keySet();
        }

        public String getStringHeader(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public int read() throws IOException {
            return body.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return body.read(b, off, len);
        }

        public int available() throws IOException {
            return body.available();
        }

        public void close() throws IOException {
            body.close();
        }
    }

    /**
     * The response: status and headers go out with the body, which is kept until the handler
     * closes the message or returns.
     */
    static class Response extends OutputMessage {
        private HttpExchange exchange;
        /**
         * 200 unless the handler sets another code or serve switches to 500 after a failure.
         */
        int statusCode = SC_OK;
        /**
         * Buffered in full, so the exact length can go into the headers before any byte is sent.
         */
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean sent;

        Response(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public void setStatusCode(int code) {
            statusCode = code;
        }

        public void setStringHeader(String name, String value) {
            if (value == null) {
                exchange.getResponseHeaders().remove(name);
            } else {
                exchange.getResponseHeaders().set(name, value);
            }
        }

        public void write(int b) {
            // Writes made after the response was sent only grow the buffer; they never reach the
            // client.
            body.write(b);
        }

        public void write(byte[] b, int off, int len) {
            body.write(b, off, len);
        }

        public void close() throws IOException {
            // Closing sends at once, so the handler can finish the reply before returning; serve's
            // later send then does nothing.
            send();
        }

        void send() throws IOException {
            if (sent) {
                return;
            }
            // Marked sent before any I/O, so serve's call does not retry a send that failed.
            sent = true;
            int length = body.size();
            // An empty body sends length -1, meaning no body; otherwise it sends the fixed length,
            // e.g. 12 buffered bytes give Content-Length 12.
            exchange.sendResponseHeaders(statusCode, length == 0 ? -1 : length);
            if (length > 0) {
                body.writeTo(exchange.getResponseBody());
            }
            exchange.getResponseBody().close();
        }
    }
}
