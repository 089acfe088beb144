package com.garnetor.wasp.server;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.Wasp;

/**
 * The server's start: boots the runtime from the WASP home of -Dwasp.location with the
 * configuration file of -Dwasp.config.location (relative to the home), by default conf/wasp.xml,
 * which is written from the shipped etc/conf/wasp.xml when it is missing. The runtime loads the
 * packages of the application directory and the server transports listen until the process is
 * stopped, which shuts the runtime down.
 */
public class Server
{
    private static Wasp wasp;

    public static void main(String[] args) throws Exception
    {
        if (System.getProperty("wasp.location") == null)
        {
            System.err.println("Usage: java -Dwasp.location=<WASP home> [-Dwasp.config.location=<file>] "
                + Server.class.getName());
            System.exit(1);
        }
        start();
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
                config.getParentFile().mkdirs();
                InputStream in = Server.class.getClassLoader().getResourceAsStream("etc/conf/wasp.xml");
                try
                {
                    Files.copy(in, config.toPath());
                }
                finally
                {
                    in.close();
                }
            }
            System.setProperty("wasp.config.location", "conf/wasp.xml");
        }
        wasp = (Wasp) Context.getInstance("org.garnetor.wasp.Wasp");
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
