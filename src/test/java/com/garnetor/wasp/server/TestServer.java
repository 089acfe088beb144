package com.garnetor.wasp.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.garnetor.wasp.tools.deployment.packagemaker.CmdPackageTool;

/**
 * For tests: packages made by the package tool, and the server of this JVM started from a new
 * WASP home on a free port of 127.0.0.1 with those packages in its application directory.
 */
public class TestServer {

    /**
     * When set, a key store that start copies into the new home as conf/keystore.p12.
     */
    public static File keyStore;

    /**
     * The package jar that the package tool (in a child JVM) makes in the directory from its
     * arguments, given without the output file.
     */
    public static File makePackage(File dir, String... toolArgs) throws Exception {
        File jar = File.createTempFile("package", ".jar", dir);
        List command = new ArrayList(Arrays.asList(new String[] {new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"), "-Dwasp.location=" + new File(dir, "toolhome"),
            CmdPackageTool.class.getName(), "--of", jar.getPath()}));
        command.addAll(Arrays.asList(toolArgs));
        Process tool = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(tool.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, tool.waitFor());
        return jar;
    }

    /**
     * Starts the server with the shipped configuration on a free port; gives its URL,
     * http://127.0.0.1:port.
     */
    public static String start(File... packages) throws Exception {
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        File home = Files.createTempDirectory("wasphome").toFile();
        new File(home, "conf").mkdirs();
        new File(home, "applications").mkdirs();
        InputStream config = TestServer.class.getClassLoader().getResourceAsStream("etc/conf/wasp.xml");
        Files.write(new File(home, "conf/wasp.xml").toPath(),
            new String(config.readAllBytes(), "UTF-8").replace("port=\"6060\"", "port=\"" + port + "\"").getBytes("UTF-8"));
        if (keyStore != null) {
            Files.copy(keyStore.toPath(), new File(home, "conf/keystore.p12").toPath());
        }
        for (int i = 0; i < packages.length; i++) {
            Files.copy(packages[i].toPath(), new File(home, "applications/" + packages[i].getName()).toPath());
        }
        System.setProperty("wasp.location", home.getPath());
        Server.start();
        return "http://127.0.0.1:" + port;
    }
}
