package com.garnetor.wasp.jaxrpc;

import static org.junit.Assert.assertEquals;

import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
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
        File classes = new File(CalcImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        base = TestServer.start(TestServer.makePackage(Files.createTempDirectory("jaxrpctest").toFile(),
            "-p", "Calc", "-n", "Calc", "-u", "/Calc", "-c", CalcImpl.class.getName(), "-s", classes.getPath()));
    }

    @AfterClass
    public static void stop() {
        Server.shutdown();
    }

    @Test
    public void aPortCallsTheServiceOnTheServer() throws Exception {
        Service service = ServiceFactory.newInstance().createService(new URL(base + "/Calc/wsdl"),
            new QName("http://ixretia.com/wsdl/com/garnetor/wasp/jaxrpc/", "JavaService"));
        Calc calc = (Calc)service.getPort(Calc.class);
        assertEquals(42, calc.add(40, 2));
    }
}
