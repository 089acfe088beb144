/*
 * Starts the runtime's TransportRepository from a generated wasp.xml that declares three listening
 * transports: plain HTTP on one free port, HTTPS requiring client certificates on another, and a
 * subclass whose default port is the third. start writes the key store, the system properties and
 * the configuration before the test asks Context for the repository, since that request starts the
 * runtime from them. The test installs a ConnectionHandler and drives it through call, which
 * builds a client connection, sends a header and an optional body, and flattens the reply into
 * "status echo body".
 */
package com.garnetor.transport.http;

import static org.junit.Assert.assertEquals;

import com.garnetor.transport.http.server.Jetty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

import org.garnetor.transport.Connection;
import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.client.ClientConnection;
import org.garnetor.transport.client.Endpoint;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Context;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HTTP client transport against the HTTP server transport that the TransportRepository starts
 * from its configuration, on 127.0.0.1; the same over HTTPS with a key store that keytool makes.
 */
public class HttpTransportTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static int port;

    private static int httpsPort;

    private static int defaultPort;

    /** A server transport whose default port is a free one. */
    public static class FreePortJetty extends Jetty {
        /**
         * The transport entry named free gives no port attribute, so this value, chosen in start,
         * is the one it listens on.
         */
        protected int getDefaultPort() {
            return defaultPort;
        }
    }

    /**
     * Port 0 asks the system for any free port. After close the socket still reports the number it
     * had, and the caller uses it as a port nothing listens on yet.
     */
    private static int freePort() throws IOException {
        ServerSocket free = new ServerSocket(0);
        free.close();
        return free.getLocalPort();
    }

    @BeforeClass
    public static void start() throws Exception {
        port = freePort();
        httpsPort = freePort();
        defaultPort = freePort();
        // one key, which serves the server and the client and which both trust
        File store = new File(home.getRoot(), "store.p12");
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storepass", "changeit", "-alias", "wasp", "-keyalg", "EC", "-dname", "CN=127.0.0.1").inheritIO().start().waitFor());
        // Pointing both the key store and the trust store properties at the same file lets the
        // server and any client using the default SSL setup present this key and trust it.
        for (String name : new String[] {"javax.net.ssl.keyStore", "javax.net.ssl.trustStore"}) {
            System.setProperty(name, store.getPath());
            System.setProperty(name + "Password", "changeit");
        }
        File conf = home.newFolder("conf");
        FileWriter config = new FileWriter(new File(conf, "wasp.xml"));
        // The https entry picks the key from the store by alias and password. The free entry names
        // FreePortJetty and gives no port, so it takes the default port.
        config.write("<config name=\"main\"><waspClassSpace>root</waspClassSpace><classSpace name=\"root\"/>"
                + "<module name=\"TransportRepository\" loader=\"com.garnetor.transport.TransportRepositoryImpl\" classSpace=\"root\"/>"
                + "<transport name=\"http\" className=\"com.garnetor.transport.http.Http\" classSpaceName=\"root\" preload=\"true\""
                + " port=\"" + port + "\" minThreads=\"1\" maxThreads=\"4\" maxReadTime=\"5000\"/>"
                + "<transport name=\"https\" className=\"com.garnetor.transport.https.Https\" classSpaceName=\"root\" preload=\"true\""
                + " port=\"" + httpsPort + "\" alias=\"wasp\" password=\"changeit\" needsClientAuth=\"true\"/>"
                + "<transport name=\"free\" className=\"" + FreePortJetty.class.getName() + "\" classSpaceName=\"root\" preload=\"true\"/></config>");
        config.close();
        // wasp.config.location is a path relative to wasp.location, so the runtime finds
        // conf/wasp.xml under the temporary home.
        System.setProperty("wasp.location", home.getRoot().getCanonicalPath());
        System.setProperty("wasp.config.location", "conf/wasp.xml");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream is read byte by byte until end of stream and decoded only once at the end as
        // UTF-8, so a multi-byte character is never cut in two.
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        return out.toString("UTF-8");
    }

    private static String call(TransportMethod method, String path, String body) throws IOException {
        // A path without a scheme goes to the plain HTTP port, and a full URL, as for HTTPS, is
        // used as given.
        ClientConnection connection = new Endpoint(path.indexOf("://") < 0 ? "http://127.0.0.1:" + port + path : path).newConnection(method);
        OutputMessage request = connection.getOutputMessage();
        request.setStringHeader("X-Test", "yes");
        if (body != null) {
            request.write(body.getBytes("UTF-8"));
        }
        InputMessage response = connection.getInputMessage();
        // A missing echo header prints as null and an empty body as nothing, so "500 null " means
        // a status with neither.
        String answer = response.getStatusCode() + " " + response.getStringHeader("x-echo") + " " + read(response);
        response.close();
        return answer;
    }

    @Test(timeout = 60000)
    public void theClientReachesTheHandlerThroughTheServerTransport() throws Exception {
        // The first lookup through Context starts the runtime from the configuration written in
        // start, which preloads the three transports.
        TransportRepository repository = (TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository");
        repository.setHandler(new ConnectionHandler() {
            public void handle(Connection connection) throws IOException {
                // An IOException thrown here reaches the client as status 500 with no echo header
                // and no body, as the third assertion expects.
                if (connection.getURI().getPath().equals("/fail")) {
                    throw new IOException("fails");
                }
                OutputMessage response = connection.getOutputMessage();
                // /loop answers 302 pointing back to the same URL and writes no body.
                if (connection.getURI().getPath().equals("/loop")) {
                    response.setStatusCode(302);
                    response.setStringHeader("Location", "http://127.0.0.1:" + port + "/loop");
                    return;
                }
                response.setStatusCode(201);
                response.setStringHeader("X-Echo", connection.getInputMessage().getStringHeader("x-test"));
                // For a request without a query, getQuery returns null and the concatenation
                // prints it. That gives "GET /x?null ", with the trailing space left by the empty
                // body.
                response.write((connection.getMethod() + " " + connection.getURI().getPath() + "?" + connection.getURI().getQuery()
                        + " " + read(connection.getInputMessage())).getBytes("UTF-8"));
            }
        });
        assertEquals("201 yes POST /a/b?c=d hello", call(TransportMethod.POST, "/a/b?c=d", "hello"));
        // the socket kept alive carries the next exchange
        assertEquals("201 yes GET /x?null ", call(TransportMethod.GET, "/x", null));
        assertEquals("500 null ", call(TransportMethod.POST, "/fail", "x"));
        // a redirect back to itself is followed a bounded number of times, then it is the answer
        assertEquals("302 null ", call(TransportMethod.GET, "/loop", null));
        // one endpoint a listening server transport: http, https, free
        assertEquals(3, repository.getAbsolutePath("/p").length);
        // an entry without port listens on the transport's default port
        assertEquals(defaultPort, ((Jetty) repository.getTransport("free")).getPort());
        // https with needsClientAuth: a caller with a certificate that the server trusts is answered, one without is
        // refused at the handshake
        assertEquals("201 yes GET /s?null ", call(TransportMethod.GET, "https://127.0.0.1:" + httpsPort + "/s", null));
        SSLContext noCertificate = SSLContext.getInstance("TLS");
        // With null key managers this context has no certificate to present. The null trust
        // managers fall back to the default trust store, which the properties point at this same
        // key, so only the client certificate is missing.
        noCertificate.init(null, null, null);
        Socket socket = noCertificate.getSocketFactory().createSocket("127.0.0.1", httpsPort);
        try {
            // Either outcome counts as a refusal: the write or the read throws, or the read sees
            // end of stream with no reply.
            socket.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes("US-ASCII"));
            // the server closes the connection unanswered
            assertEquals(-1, socket.getInputStream().read());
        } catch (IOException refused) {
        } finally {
            socket.close();
        }
    }
}
