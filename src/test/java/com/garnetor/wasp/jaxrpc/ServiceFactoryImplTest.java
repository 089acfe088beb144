package com.garnetor.wasp.jaxrpc;

import static org.junit.Assert.assertEquals;

import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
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
        File home = Files.createTempDirectory("jaxrpctest").toFile();
        File jar = new File(home, "calc.jar");
        File classes = new File(CalcImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Dwasp.location=" + new File(home, "toolhome"), CmdPackageTool.class.getName(),
            "-p", "Calc", "-o", jar.getPath(), "-n", "Calc", "-u", "/Calc", "-c", CalcImpl.class.getName(),
            "-s", classes.getPath()).redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, tool.waitFor());

        ServerSocket socket = new ServerSocket(0, 0, java.net.InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        File waspHome = new File(home, "wasp");
        new File(waspHome, "conf").mkdirs();
        new File(waspHome, "applications").mkdirs();
        InputStream config = ServiceFactoryImplTest.class.getClassLoader().getResourceAsStream("etc/conf/wasp.xml");
        Files.write(new File(waspHome, "conf/wasp.xml").toPath(),
            new String(config.readAllBytes(), "UTF-8").replace("port=\"6060\"", "port=\"" + port + "\"").getBytes("UTF-8"));
        Files.copy(jar.toPath(), new File(waspHome, "applications/calc.jar").toPath());
        System.setProperty("wasp.location", waspHome.getPath());
        Server.start();
        base = "http://127.0.0.1:" + port;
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
