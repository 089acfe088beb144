package com.garnetor.wasp.server;

import com.garnetor.debug.Category;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.Wasp;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The server's start: boots the runtime from the WASP home of -Dwasp.location with the
 * configuration file of -Dwasp.config.location (relative to the home), by default conf/wasp.xml,
 * which is written from the shipped etc/conf/wasp.xml when it is missing, as the administration
 * package is written into the application directory. The runtime loads the packages of the
 * application directory and the server transports listen until the process is
 * stopped, which shuts the runtime down. A failed start ends the process with status 1.
 */
public class Server
{
    private static final Category log = Category.getCategory(Server.class.getName());

    private static Wasp wasp;

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("wasp.location") == null)
        {
            System.err.println("Usage: java -Dwasp.location=<WASP home> [-Dwasp.config.location=<file>] "
                + Server.class.getName());
            System.exit(1);
        }
        try
        {
            start();
        }
        catch (Exception e)
        {
            // the runtime has shut down what it started
            log.error("The WASP server failed to start", e);
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                shutdown();
            }
        });
        System.out.println("WASP server started in " + System.getProperty("wasp.location"));
    }

    /**
     * Boots the runtime in server mode.
     */
    public static synchronized void start() throws Exception
    {
        if (System.getProperty("wasp.config.location") == null)
        {
            File config = new File(System.getProperty("wasp.location"), "conf/wasp.xml");
            if (!config.exists())
            {
                copy(Server.class.getClassLoader().getResourceAsStream("etc/conf/wasp.xml"), config);
            }
            System.setProperty("wasp.config.location", "conf/wasp.xml");
        }
        copyAdminPackage(new File(System.getProperty("wasp.location"), "applications/admin/WASP-INF"));
        wasp = (Wasp) Context.getInstance("org.garnetor.wasp.Wasp");
    }

    /**
     * Copies the administration package, shipped on the class path as admin/WASP-INF (its
     * package.xml and the WSDL files it names), into the application directory when it is not
     * there yet.
     */
    private static void copyAdminPackage(File dir) throws Exception
    {
        ClassLoader loader = Server.class.getClassLoader();
        if (new File(dir, "package.xml").exists() || loader.getResource("admin/WASP-INF/package.xml") == null)
        {
            return;
        }
        List names = new ArrayList();
        names.add("package.xml");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        InputStream in = loader.getResourceAsStream("admin/WASP-INF/package.xml");
        NodeList wsdls;
        try
        {
            wsdls = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "wsdl");
        }
        finally
        {
            in.close();
        }
        for (int i = 0; i < wsdls.getLength(); i++)
        {
            names.add("wsdl/" + ((Element) wsdls.item(i)).getAttribute("uri"));
        }
        for (int i = 0; i < names.size(); i++)
        {
            in = loader.getResourceAsStream("admin/WASP-INF/" + names.get(i));
            if (in != null)
            {
                copy(in, new File(dir, (String) names.get(i)));
            }
        }
    }

    /**
     * Writes the stream into the new file, making its directory, and closes it.
     */
    private static void copy(InputStream in, File file) throws IOException
    {
        file.getParentFile().mkdirs();
        try
        {
            Files.copy(in, file.toPath());
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Shuts the runtime down: the transports stop listening and the services are destroyed.
     */
    public static synchronized void shutdown()
    {
        if (wasp != null)
        {
            wasp.shutdown();
            wasp = null;
        }
    }
}
