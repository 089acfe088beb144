/*
 * Builds a package holding CalcImpl with the package tool, deploys it on the project's server once
 * for the class, and shuts the server down afterwards. Each test creates a JAX-RPC Service from
 * the WSDL that the server publishes and calls the add method through a port. A port can be looked
 * up by interface alone or by port name. A missing service or port name, or an interface that
 * isn't Remote, gives ServiceException. A call to an address where nothing listens gives
 * RemoteException.
 */
package com.garnetor.wasp.jaxrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A port of a JAX-RPC service calling a service that a package deploys on the project's server.
 */
public class ServiceFactoryImplTest {

    /** The service endpoint interface. */
    public interface Calc extends Remote {
        int add(int a, int b) throws RemoteException;
    }

    /** The service, deployed on the server. */
    public static class CalcImpl implements Calc {
        public int add(int a, int b) {
            return a + b;
        }
    }

    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // The class directory or jar that holds CalcImpl is passed to the tool with -s, so the
        // package carries the service class.
        File classes = new File(CalcImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        base = TestServer.start(TestServer.makePackage(Files.createTempDirectory("jaxrpctest").toFile(),
            "-p", "Calc", "-n", "Calc", "-u", "/Calc", "-c", CalcImpl.class.getName(), "-s", classes.getPath()));
    }

    @AfterClass
    public static void stop() {
        Server.shutdown();
    }

    /**
     * The namespace of the service and port names in the served WSDL: the service is JavaService
     * and its port is ServiceFactoryImplTest_CalcImpl.
     */
    private static final String NS = "http://ixretia.com/wsdl/com/garnetor/wasp/jaxrpc/";

    private static Service service(String wsdlURL, String name) throws Exception {
        return ServiceFactory.newInstance().createService(new URL(wsdlURL), new QName(NS, name));
    }

    @Test
    public void aPortCallsTheServiceOnTheServer() throws Exception {
        Service service = service(base + "/Calc/wsdl", "JavaService");
        Calc calc = (Calc)service.getPort(Calc.class);
        assertEquals(42, calc.add(40, 2));
        // The same service reached through a port named explicitly: 1 + 2 = 3.
        assertEquals(3, ((Calc)service.getPort(new QName(NS, "ServiceFactoryImplTest_CalcImpl"), Calc.class)).add(1, 2));
    }

    /**
     * Fails the test unless getPort throws ServiceException.
     */
    private static void refused(Service service, QName portName, Class iface) throws Exception {
        try {
            service.getPort(portName, iface);
            fail("a port of " + service.getServiceName() + " named " + portName + " for " + iface);
        } catch (ServiceException expected) {
        }
    }

    /** A service or port that the WSDL doesn't have, and an interface that isn't Remote. */
    @Test
    public void whatTheServiceDoesntHaveIsAServiceException() throws Exception {
        // Here the failure comes from the service name alone, since the port name is null and Calc
        // is a valid Remote interface.
        refused(service(base + "/Calc/wsdl", "NoSuch"), null, Calc.class);
        refused(service(base + "/Calc/wsdl", "JavaService"), new QName(NS, "NoPort"), Calc.class);
        refused(service(base + "/Calc/wsdl", "JavaService"), null, Runnable.class);
    }

    /** A failed transport is the RemoteException that the method declares. */
    @Test(expected = RemoteException.class)
    public void aCallWhereNothingAnswersIsARemoteException() throws Exception {
        // Binds an ephemeral port and releases it at once, so nothing is expected to listen there.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        File wsdl = File.createTempFile("calc", ".wsdl");
        String text = new String(new URL(base + "/Calc/wsdl").openStream().readAllBytes(), "UTF-8");
        // A copy of the WSDL with the server's address swapped for the dead port, so the port's
        // call can't connect.
        Files.write(wsdl.toPath(), text.replace(base, "http://127.0.0.1:" + socket.getLocalPort()).getBytes("UTF-8"));
        ((Calc)service(wsdl.toURI().toString(), "JavaService").getPort(Calc.class)).add(1, 2);
    }
}
