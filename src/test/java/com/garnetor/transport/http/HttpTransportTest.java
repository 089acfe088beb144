package com.garnetor.transport.http;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;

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
 * from its configuration, on 127.0.0.1.
 */
public class HttpTransportTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static int port;

    @BeforeClass
    public static void start() throws IOException {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        File conf = home.newFolder("conf");
        FileWriter config = new FileWriter(new File(conf, "wasp.xml"));
        config.write("<config name=\"main\"><waspClassSpace>root</waspClassSpace><classSpace name=\"root\"/>"
                + "<module name=\"TransportRepository\" loader=\"com.garnetor.transport.TransportRepositoryImpl\" classSpace=\"root\"/>"
                + "<transport name=\"http\" className=\"com.garnetor.transport.http.Http\" classSpaceName=\"root\" preload=\"true\""
                + " port=\"" + port + "\" minThreads=\"1\" maxThreads=\"4\" maxReadTime=\"5000\"/></config>");
        config.close();
        System.setProperty("wasp.location", home.getRoot().getCanonicalPath());
        System.setProperty("wasp.config.location", "conf/wasp.xml");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) {
            out.write(c);
        }
        return out.toString("UTF-8");
    }

    private static String call(TransportMethod method, String path, String body) throws IOException {
        ClientConnection connection = new Endpoint("http://127.0.0.1:" + port + path).newConnection(method);
        OutputMessage request = connection.getOutputMessage();
        request.setStringHeader("X-Test", "yes");
        if (body != null) {
            request.write(body.getBytes("UTF-8"));
        }
        InputMessage response = connection.getInputMessage();
        String answer = response.getStatusCode() + " " + response.getStringHeader("x-echo") + " " + read(response);
        response.close();
        return answer;
    }

    @Test
    public void theClientReachesTheHandlerThroughTheServerTransport() throws Exception {
        TransportRepository repository = (TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository");
        repository.setHandler(new ConnectionHandler() {
            public void handle(Connection connection) throws IOException {
                if (connection.getURI().getPath().equals("/fail")) {
                    throw new IOException("fails");
                }
                OutputMessage response = connection.getOutputMessage();
                response.setStatusCode(201);
                response.setStringHeader("X-Echo", connection.getInputMessage().getStringHeader("x-test"));
                response.write((connection.getMethod() + " " + connection.getURI().getPath() + "?" + connection.getURI().getQuery()
                        + " " + read(connection.getInputMessage())).getBytes("UTF-8"));
            }
        });
        assertEquals("201 yes POST /a/b?c=d hello", call(TransportMethod.POST, "/a/b?c=d", "hello"));
        // the socket kept alive carries the next exchange
        assertEquals("201 yes GET /x?null ", call(TransportMethod.GET, "/x", null));
        assertEquals("500 null ", call(TransportMethod.POST, "/fail", "x"));
        assertEquals(1, repository.getAbsolutePath("/p").length);
    }
}
