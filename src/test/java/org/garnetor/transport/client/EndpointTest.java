/*
 * Tests Endpoint, which chooses a transport for its URL's scheme from the runtime's transport
 * repository and opens a ClientConnection for a TransportMethod. start sets the home, starts the
 * runtime by looking up the transport repository, and runs a local HttpServer on a free port. That
 * server's handler echoes the request; base holds its URL, and stop shuts it down after all tests.
 * The tests read file, http, resource and jar URLs and send a POST body. They also check how
 * relative locations resolve and how hashCode treats host case and the query, and what errors come
 * for a missing file, an unknown scheme and an unsupported method.
 */
package org.garnetor.transport.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.garnetor.transport.InputMessage;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.wasp.Context;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Reading by URL: an Endpoint opens its connection through the transport repository of the
 * started runtime (the built-in configuration's transports), against files and a server on
 * 127.0.0.1 that the test starts.
 */
public class EndpointTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared by all tests, started once in start and stopped in stop.
     */
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("wasp.location", tmp.newFolder("home").getPath());
        Context.getInstance("org.garnetor.transport.TransportRepository");
        // Port 0 lets the system choose a free port, and a backlog of 0 leaves the queue length to
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // answers "<method> <path>: <request body>", 404 under /missing
        server.createContext("/", exchange -> {
            // The request body is read in full even for GET, so a GET answer ends with nothing
            // after the colon.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + ": "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml");
            // The length must be sent before the body is written; paths under /missing get 404
            // with the same echo body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The real port is only known from the server's address once it is bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void fetchesFileAndHttpUrls() throws Exception {
        File file = tmp.newFile("a.wsdl");
        Files.write(file.toPath(), "<definitions/>".getBytes(StandardCharsets.UTF_8));
        // A file URL also reports SC_OK as its status.
        InputMessage in = new Endpoint(file.toURI().toString()).newConnection(TransportMethod.GET).getInputMessage();
        assertEquals(InputMessage.SC_OK, in.getStatusCode());
        assertEquals("<definitions/>", read(in));

        in = new Endpoint(base + "/b.wsdl").newConnection(TransportMethod.GET).getInputMessage();
        assertEquals(200, in.getStatusCode());
        assertEquals("text/xml", in.getContentType());
        assertEquals("GET /b.wsdl: ", read(in));

        // The test writes the body and closes the output before it asks the connection for the
        // answer.
        ClientConnection connection = new Endpoint(base + "/service").newConnection(TransportMethod.POST);
        OutputMessage out = connection.getOutputMessage();
        out.setContentType("text/xml");
        out.write("<call/>".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals("POST /service: <call/>", read(connection.getInputMessage()));
    }

    @Test
    public void readsResourceAndJarEntries() throws Exception {
        // The resource scheme reads a classpath resource; the built-in configuration names the
        // transport repository's implementation class.
        InputMessage in = new Endpoint("resource:/etc/conf/wasp-builtin.xml").newConnection(TransportMethod.GET).getInputMessage();
        assertTrue(read(in).contains("com.garnetor.transport.TransportRepositoryImpl"));

        File jar = tmp.newFile("p.jar");
        // The zip is closed by try-with-resources, so the entry is complete before it is read.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar))) {
            zip.putNextEntry(new ZipEntry("WASP-INF/c.wsdl"));
            zip.write("<c/>".getBytes(StandardCharsets.UTF_8));
        }
        in = new Endpoint("jar:" + jar.toURI() + "!/WASP-INF/c.wsdl").newConnection(TransportMethod.GET).getInputMessage();
        assertEquals("<c/>", read(in));
    }

    @Test
    public void resolvesAgainstAHostAndHashesLikeEquals() throws Exception {
        // A base with only a host resolves the relative name from the root path.
        assertEquals("http://h/x.xsd", new Endpoint(new Endpoint("http://h"), "x.xsd").toExternalForm());
        // the base's query and fragment are not the resolved location's
        assertEquals("http://h/a/x.xsd", new Endpoint(new Endpoint("http://h/a/s?wsdl#f"), "x.xsd").toExternalForm());
        // These two differ in the host's case and in the query, yet are expected to give the same
        // hash code.
        assertEquals(new Endpoint("http://H/x?a=1").hashCode(), new Endpoint("http://h/x?a=2").hashCode());
    }

    @Test
    public void reportsFaults() throws Exception {
        // an HTTP error is the answer's status, with its body
        InputMessage in = new Endpoint(base + "/missing.wsdl").newConnection(TransportMethod.GET).getInputMessage();
        // An HTTP 404 comes back as a status, not as an exception.
        assertEquals(InputMessage.SC_NOT_FOUND, in.getStatusCode());
        assertEquals("GET /missing.wsdl: ", read(in));

        try {
            // The FileNotFoundException may come from any step of this chain, up to the status
            // read.
            new Endpoint(new File(tmp.getRoot(), "none.wsdl").toURI().toString()).newConnection(TransportMethod.GET).getInputMessage().getStatusCode();
            fail("read a missing file");
        } catch (FileNotFoundException e) {
        }
        try {
            // An unknown scheme fails already in newConnection, with MalformedURLException.
            new Endpoint("nosuch://127.0.0.1/x").newConnection(TransportMethod.GET);
            fail("connected without a transport");
        } catch (MalformedURLException e) {
            assertEquals("Transport for 'nosuch' scheme was not found in the transport repository", e.getMessage());
        }
        try {
            // The expected error is the one about the method, not one about the jar file.
            new Endpoint("jar:file:/p.jar!/x").newConnection(TransportMethod.POST);
            fail("posted to a jar");
        } catch (IOException e) {
            assertEquals("The transport 'jar' doesn't support method 'POST'", e.getMessage());
        }
    }
}
