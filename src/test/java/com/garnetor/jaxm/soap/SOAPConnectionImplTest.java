/*
 * Starts a Jetty server on the loopback address with one JAXM servlet that answers greetings, then
 * sends SAAJ messages to it through SOAPConnection. The static server and url are set once in
 * startServlet and shared by every test, and greet builds the request each test sends. The fixed
 * order puts the test that clears wasp.location first among the calls, and the tests after it rely
 * on the value it restores.
 */
package com.garnetor.jaxm.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.Iterator;

import javax.xml.messaging.Endpoint;
import javax.xml.messaging.JAXMServlet;
import javax.xml.messaging.ReqRespListener;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.rules.TemporaryFolder;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.ServletHolder;

/**
 * SAAJ messages sent with SOAPConnection to a JAXMServlet in a servlet container. The tests run
 * in name order: the first call of the first one starts the runtime.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SOAPConnectionImplTest {

    static final String NS = "urn:greeting";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static Server server;

    static String url;

    /** Greets the name in the body from the place in the attachment; without one, answers a fault. */
    public static class GreetingServlet extends JAXMServlet implements ReqRespListener {
        /**
         * The name comes from the first child element of the request body and the place from the
         * content of the first attachment. A request without attachments gets a reply whose body
         * holds only a fault. The reply is built with msgFactory, which the JAXMServlet base class
         * provides. Checked exceptions from the message API are rethrown unchecked.
         */
        public SOAPMessage onMessage(SOAPMessage message) {
            try {
                SOAPMessage reply = msgFactory.createMessage();
                Iterator parts = message.getAttachments();
                if (!parts.hasNext()) {
                    reply.getSOAPBody().addFault().setFaultString("No place attached");
                    return reply;
                }
                SOAPElement name = (SOAPElement)message.getSOAPBody().getChildElements().next();
                reply.getSOAPBody().addChildElement("greeting", "g", NS)
                    .addTextNode("Hello " + name.getValue() + " from " + ((AttachmentPart)parts.next()).getContent());
                return reply;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @BeforeClass
    public static void startServlet() throws Exception {
        // The runtime reads its home directory from wasp.location, so this must name an existing
        // folder before any test calls SOAPConnection.
        System.setProperty("wasp.location", tmp.newFolder("home").getCanonicalPath());
        server = new Server();
        SocketConnector connector = new SocketConnector();
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        new Context(server, "/", Context.NO_SESSIONS).addServlet(new ServletHolder(new GreetingServlet()), "/greet");
        server.start();
        // The port is read from the connector only after server.start, when its socket is open;
        // the URL joins it with the servlet's mapping /greet.
        url = "http://127.0.0.1:" + connector.getLocalPort() + "/greet";
    }

    @AfterClass
    public static void stopServlet() throws Exception {
        server.stop();
    }

    /**
     * Each request carries one g:name element in NS with the given text and no attachment, so
     * callers add the place themselves when they want a greeting rather than a fault.
     */
    static SOAPMessage greet(String name) throws SOAPException {
        SOAPMessage message = MessageFactory.newInstance().createMessage();
        message.getSOAPBody().addChildElement("name", "g", NS).addTextNode(name);
        return message;
    }

    @Test
    public void aCallWithoutWaspLocationFailsAsSOAPException() throws Exception {
        // clearProperty returns the value startServlet set, and the finally block puts it back so
        // the tests after this one find the runtime's home again.
        String home = System.clearProperty("wasp.location");
        try {
            SOAPConnection.newInstance().call(greet("Ann"), new Endpoint(url));
            fail("the runtime started");
        } catch (SOAPException expected) {
            // The message is compared exactly, so any change to the runtime's wording breaks this
            // test.
            assertEquals("WASP can't be started without 'wasp.location' argument", expected.getMessage());
        } finally {
            System.setProperty("wasp.location", home);
        }
    }

    @Test
    public void aMessageWithAnAttachmentIsAnsweredByTheServlet() throws Exception {
        SOAPMessage message = greet("Ann");
        // The attachment's text is the place, so the servlet answers "Hello Ann from Prague" in
        // the NS namespace.
        message.addAttachmentPart(message.createAttachmentPart("Prague", "text/plain"));

        SOAPMessage reply = SOAPConnection.newInstance().call(message, new Endpoint(url));

        SOAPElement greeting = (SOAPElement)reply.getSOAPBody().getChildElements().next();
        assertEquals(NS, greeting.getElementName().getURI());
        assertEquals("Hello Ann from Prague", greeting.getValue());
    }

    /** Each call gives its connection back: the calls don't hold more sockets (file descriptors). */
    @Test(timeout = 60000)
    public void manyCallsDontHoldTheirSockets() throws Exception {
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
        // One call before the count lets anything the runtime opens once, rather than per call,
        // enter the baseline.
        SOAPConnection.newInstance().call(greet("Ann"), new Endpoint(url));
        long open = os.getOpenFileDescriptorCount();
        // None of these messages has an attachment, so each reply is the servlet's fault. If 600
        // calls each kept a socket, the count would go far past the allowance of 20 descriptors
        // over the baseline.
        for (int i = 0; i < 600; i++)
            assertTrue(SOAPConnection.newInstance().call(greet("Ann"), new Endpoint(url)).getSOAPBody().hasFault());
        assertTrue(os.getOpenFileDescriptorCount() + " descriptors, " + open + " before", os.getOpenFileDescriptorCount() < open + 20);
    }

    @Test
    public void theServletsFaultComesBack() throws Exception {
        SOAPMessage reply = SOAPConnection.newInstance().call(greet("Ann"), new Endpoint(url));

        assertEquals("No place attached", reply.getSOAPBody().getFault().getFaultString());
    }

    @Test
    public void aMessageToAURLWhereNothingListensFails() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket leaves nothing listening
        // there, so the call finds no server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        try {
            SOAPConnection.newInstance().call(greet("Ann"), new Endpoint("http://127.0.0.1:" + port + "/greet"));
            fail("sent to a closed port");
        } catch (SOAPException expected) {
        }
    }
}
