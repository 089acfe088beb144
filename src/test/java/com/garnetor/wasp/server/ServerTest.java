/*
 * Compiles two service classes with the system Java compiler into a temporary WASP home. It
 * packages them with the package tool and starts the in-JVM server through TestServer, once for
 * the class. The tests send raw HTTP requests through request and check the WSDL, SOAP 1.1 and 1.2
 * calls, an XMLService, and faults for a mustUnderstand header or an unknown operation. stop
 * checks that the port is released after shutdown. The last test runs the server in a child JVM
 * whose configuration adds an https transport that can't start.
 */
package com.garnetor.wasp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server from a temporary WASP home: a package that the package tool builds and that is
 * copied into the application directory is loaded and its services answer over HTTP.
 */
public class ServerTest {

    /**
     * The envelope's opening tag, shared by the requests, which append a Header or Body and close
     * it. The t prefix binds the namespace of the body's argument elements.
     */
    private static final String ENVELOPE = "<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" "
        + "xmlns:t=\"http://vendor.example/xsd/SchemaTypes/\">";

    private static String base;

    /**
     * Kept so stop can check that the port stops listening after shutdown.
     */
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("wasphome").toFile();
        File src = new File(home, "src");
        File classes = new File(home, "classes");
        new File(src, "calc").mkdirs();
        new File(src, "echo").mkdirs();
        classes.mkdirs();
        // A plain class whose public add method becomes the service's operation.
        Files.write(new File(src, "calc/Calc.java").toPath(),
            "package calc; public class Calc { public int add(int a, int b) { return a + b; } }".getBytes("UTF-8"));
        // an XMLService: answers a ping header with a pong header holding it
        Files.write(new File(src, "echo/Echo.java").toPath(), ("package echo; import javax.xml.namespace.QName;"
            + " public class Echo implements org.garnetor.webservice.server.XMLService {"
            + " public void process(org.garnetor.xmlrpc.Message m) { try {"
            + " org.garnetor.xml.Tokenizer ping = m.getHeader(new QName(\"urn:echo\", \"ping\"));"
            + " m.removeHeader(new QName(\"urn:echo\", \"ping\"));"
            + " m.addHeader(new QName(\"urn:echo\", \"pong\"), null, ping);"
            + " } catch (Exception e) { throw new RuntimeException(e); } } }").getBytes("UTF-8"));
        // Compiled against the test class path so Echo's imports resolve; the compiler returns 0
        // on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            "-d", classes.getPath(), new File(src, "calc/Calc.java").getPath(), new File(src, "echo/Echo.java").getPath()));
        // One package with two services. Each -n, -u, -c triple gives a service's name, its URL
        // path and its class, and -s gives the compiled classes.
        base = TestServer.start(TestServer.makePackage(home, "-p", "Calc", "-n", "Calc", "-u", "/Calc", "-c", "calc.Calc",
            "-n", "Echo", "-u", "/Echo", "-c", "echo.Echo", "-s", classes.getPath()));
        port = new URL(base).getPort();
    }

    /** Stopping the server shuts the runtime down: nothing listens any more. */
    @AfterClass
    public static void stop() throws Exception {
        Server.shutdown();
        try {
            // A connection after shutdown must be refused.
            new Socket("127.0.0.1", port).close();
            fail("still listening on " + port);
        } catch (ConnectException expected) {
        }
    }

    private static String[] request(String path, String method, String contentType, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        // Only a request with a body sends output and a Content-Type. The WSDL GET has neither.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            OutputStream out = c.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        // For status 400 and above, HttpURLConnection.getInputStream throws, so the body of a
        // fault is read from the error stream.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        // Status as text at index 0 and body at index 1.
        return new String[] {String.valueOf(status), bytes.toString("UTF-8")};
    }

    @Test
    public void wsdlIsServedWithTheEndpointAddress() throws Exception {
        String[] response = request("/Calc/wsdl", "GET", null, null);
        assertEquals("200", response[0]);
        // The WSDL's address is the server's own base URL plus the service path.
        assertTrue(response[1], response[1].contains("location=\"" + base + "/Calc\""));
        assertTrue(response[1], response[1].contains("name=\"add\""));
    }

    @Test
    public void soapCallIsAnsweredByTheServiceClass() throws Exception {
        // arg0 = 2 and arg1 = 40, so the answer's int_Response element must hold 42.
        String[] response = request("/Calc", "POST", "text/xml; charset=utf-8",
            ENVELOPE + "<env:Body><t:arg0>2</t:arg0><t:arg1>40</t:arg1></env:Body></env:Envelope>");
        assertEquals(response[1], "200", response[0]);
        assertTrue(response[1], response[1].matches("(?s).*int_Response[^>]*>42</.*"));
    }

    @Test
    public void xmlServiceAnswersItsOwnRequest() throws Exception {
        String[] response = request("/Echo", "POST", "text/xml; charset=utf-8", ENVELOPE
            + "<env:Header><e:ping xmlns:e=\"urn:echo\">hello</e:ping></env:Header><env:Body/></env:Envelope>");
        assertEquals(response[1], "200", response[0]);
        // (?s) lets . cross line breaks, so the pong header may span lines and still hold the
        // ping's text.
        assertTrue(response[1], response[1].matches("(?s).*pong.*hello.*"));
    }

    @Test
    public void soap12RequestGetsASoap12Answer() throws Exception {
        // SOAP 1.2 content type and envelope namespace; the answer must use the same namespace,
        // and 1 + 2 gives 3.
        String[] response = request("/Calc", "POST", "application/soap+xml; charset=utf-8",
            ENVELOPE.replace("http://schemas.xmlsoap.org/soap/envelope/", "http://www.w3.org/2002/06/soap-envelope")
            + "<env:Body><t:arg0>1</t:arg0><t:arg1>2</t:arg1></env:Body></env:Envelope>");
        assertEquals(response[1], "200", response[0]);
        assertTrue(response[1], response[1].contains("\"http://www.w3.org/2002/06/soap-envelope\""));
        assertTrue(response[1], response[1].matches("(?s).*int_Response[^>]*>3</.*"));
    }

    @Test
    public void headerThatMustBeUnderstoodGetsAFault() throws Exception {
        String[] response = request("/Calc", "POST", "text/xml; charset=utf-8", ENVELOPE
            + "<env:Header><e:tx xmlns:e=\"urn:tx\" env:mustUnderstand=\"1\"/></env:Header>"
            + "<env:Body><t:arg0>2</t:arg0><t:arg1>40</t:arg1></env:Body></env:Envelope>");
        // The tx header is marked mustUnderstand and nothing handles it, so the answer is a 500
        // fault whose text names {urn:tx}tx.
        assertEquals("500", response[0]);
        assertTrue(response[1], response[1].contains("MustUnderstand</faultcode>"));
        assertTrue(response[1], response[1].contains("{urn:tx}tx"));
    }

    @Test
    public void unknownOperationGetsASoapFault() throws Exception {
        String[] response = request("/Calc", "POST", "text/xml; charset=utf-8",
            ENVELOPE + "<env:Body><t:subtract>2</t:subtract></env:Body></env:Envelope>");
        assertEquals("500", response[0]);
        assertTrue(response[1], response[1].contains("<env:Fault>"));
        // The body's element subtract names no operation of Calc.
        assertTrue(response[1], response[1].contains("No operation for the request element"));
    }

    /**
     * A server transport that fails to start (https without -Djavax.net.ssl.keyStore) ends the
     * server process with status 1 and a log that names what failed, though http had started.
     */
    @Test
    public void failedStartEndsTheServerProcess() throws Exception {
        File home = Files.createTempDirectory("wasphome").toFile();
        new File(home, "conf").mkdirs();
        ServerSocket free = new ServerSocket(0);
        free.close();
        // The shipped configuration, the same resource TestServer starts from, with its port
        // swapped for a free one. An https transport is inserted before the file transport.
        String config = new String(ServerTest.class.getClassLoader().getResourceAsStream("etc/conf/wasp.xml").readAllBytes(), "UTF-8");
        Files.write(new File(home, "conf/wasp.xml").toPath(), config.replace("port=\"6060\"", "port=\"" + free.getLocalPort() + "\"")
            .replace("<transport name=\"file\"", "<transport name=\"https\" className=\"com.garnetor.transport.https.Https\""
                + " classSpaceName=\"root\" preload=\"true\" alias=\"wasp\" password=\"changeit\"/><transport name=\"file\"")
            .getBytes("UTF-8"));
        File log = new File(home, "log.txt");
        // A separate JVM, so the server's exit status can be checked without ending the test's
        // JVM; all output goes to log.
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Dwasp.location=" + home, Server.class.getName())
            .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 60 seconds and otherwise kills the process and waits for it, so exitValue
        // below has a status to return.
        if (!server.waitFor(60, TimeUnit.SECONDS)) {
            server.destroyForcibly().waitFor();
        }
        String output = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertEquals(output, 1, server.exitValue());
        assertTrue(output, output.contains("needs the key store of -Djavax.net.ssl.keyStore"));
    }
}
