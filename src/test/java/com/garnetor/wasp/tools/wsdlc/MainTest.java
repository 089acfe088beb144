package com.garnetor.wasp.tools.wsdlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * wsdlc from its command line, each run in its own JVM as the README starts it.
 */
public class MainTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String err;

    /** Runs wsdlc with the test class path, keeps its output in err and checks its exit status. */
    private void wsdlc(int status, String... args) throws Exception {
        List command = new ArrayList(Arrays.asList(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            "-Dwasp.location=" + tmp.newFolder().getPath(),
            Main.class.getName()}));
        command.addAll(Arrays.asList(args));
        File log = tmp.newFile();
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        int exit = p.waitFor();
        err = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertEquals(err, status, exit);
    }

    private static String wsdl() throws Exception {
        return new File(MainTest.class.getResource("shop.wsdl").toURI()).getPath();
    }

    /** The README command on a WSDL with a structure, an enumeration, an array, an out part and a fault. */
    @Test
    public void writesSourcesThatCompile() throws Exception {
        File out = tmp.newFolder("out");
        wsdlc(0, "-d", out.getPath(), "--service-package", "shop", "--config-file", "client.xml", wsdl());
        String[] files = {"Shop", "Order", "Color", "ColorHolder", "OrderException"};
        List sources = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            File f = new File(out, "shop/" + files[i] + ".java");
            assertTrue(f.getPath() + "\n" + err, f.isFile());
            sources.add(f.getPath());
        }
        assertTrue(new File(out, "shop/Shop.mapping").isFile());
        // --config-file names a file under -d
        assertTrue(new File(out, "client.xml").isFile());

        // the implementation class comes from the other backend set
        wsdlc(0, "-l", "java-impl", "-d", out.getPath(), "-p", "shop", wsdl());
        sources.add(new File(out, "shop/ShopImpl.java").getPath());

        File classes = tmp.newFolder("classes");
        List javac = new ArrayList(Arrays.asList(new String[] {"-d", classes.getPath(), "-cp", System.getProperty("java.class.path")}));
        javac.addAll(sources);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, (String[]) javac.toArray(new String[0])));

        ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader());
        // an out part of a type JAX-RPC has a holder for takes that holder; the others get a generated one
        Class[] parameters = {Integer.TYPE, loader.loadClass("shop.ColorHolder"), javax.xml.rpc.holders.StringHolder.class};
        Method m = loader.loadClass("shop.Shop").getMethod("getOrder", parameters);
        loader.loadClass("shop.ShopImpl").getMethod("getOrder", parameters);
        assertEquals("shop.Order", m.getReturnType().getName());
        assertEquals("[class shop.OrderException]", Arrays.asList(m.getExceptionTypes()).toString());
        Class order = loader.loadClass("shop.Order");
        assertEquals(String[].class, order.getField("items").getType());
        assertEquals(loader.loadClass("shop.Color"), order.getField("color").getType());
        assertEquals("green", loader.loadClass("shop.Color").getField("green").get(null).toString());
    }

    /** Help, a WSDL that does not exist, and option values that the tool refuses. */
    @Test
    public void helpAndRefusedInput() throws Exception {
        wsdlc(0, "--help");
        assertTrue(err, err.contains("--output-directory") && err.contains("Output languages: java"));

        wsdlc(1, "--no-such-option", wsdl());
        assertTrue(err, err.contains("Usage: wsdlc"));

        File missing = new File(tmp.getRoot(), "missing.wsdl");
        wsdlc(1, "-d", tmp.newFolder().getPath(), missing.getPath());
        assertTrue(err, err.contains("Exception : "));

        // the only port is bound with SOAP 1.1
        wsdlc(0, "--protocol", "soap12", "-d", tmp.newFolder().getPath(), wsdl());
        assertTrue(err, err.contains("Nothing was generated"));

        wsdlc(1, "--protocol", "soap13", wsdl());
        assertTrue(err, err.contains("Unsupported protocol name: soap13"));

        // an output language with no <backend> entry in the configuration
        wsdlc(1, "-l", "cobol", wsdl());
        assertTrue(err, err.contains("Unknown backends named 'cobol'"));
    }
}
