/*
 * Compiles a one-method Calc class into a fresh temporary folder per test and runs the package
 * tool on it. A successful build runs in-process; the failing one runs in a child JVM so that its
 * exit status can be checked. The successful test then repeats the server's install steps by hand:
 * it unpacks the server jar under the temporary wasp.location, reads its package.xml, converts
 * that into WASP-INF/wasp.xml and lets the configurator update. This shows the package can be
 * loaded, not only that it is well formed.
 */
package com.garnetor.wasp.tools.deployment.packagemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.garnetor.wsdl.util.WSDLUtil;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.DescriptorConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.tools.ToolProvider;
import javax.wsdl.Definition;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.ServiceEndpoint;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The package tool from its command line: a server package with a generated WSDL and a client
 * package, the server one installed as the server would: its package.xml read back and converted
 * into a wasp.xml that the configurator loads.
 */
public class CmdPackageToolTest {

    /**
     * The temporary wasp.location, set once for the class; the server package is unpacked under
     * its applications folder before the configurator updates.
     */
    private static File home;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void waspHome() throws Exception {
        home = Files.createTempDirectory("wasphome").toFile();
        // Set before any test touches the tool or Context.
        System.setProperty("wasp.location", home.getPath());
    }

    /**
     * TemporaryFolder refuses a name that already exists, so this can run at most once per test.
     */
    private File compileCalc() throws Exception {
        File src = tmp.newFile("Calc.java");
        Files.write(src.toPath(), "package calc; public class Calc { public int add(int a, int b) { return a + b; } }".getBytes("UTF-8"));
        File classes = tmp.newFolder("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
        return classes;
    }

    @Test
    public void serverAndClientPackage() throws Exception {
        File classes = compileCalc();
        File server = new File(tmp.getRoot(), "calc.jar");
        File client = new File(tmp.getRoot(), "calc-client.jar");
        // One call builds two packages: the options before -C describe the server package, and
        // those after it the client package.
        CmdPackageTool.main(new String[] {"-p", "Calc", "--of", server.getPath(), "-n", "Calc", "-u", "/Calc", "-c", "calc.Calc",
            "-s", classes.getPath(), "-C", "-p", "CalcClient", "--of", client.getPath(), "-s", classes.getPath()});

        JarFile jar = new JarFile(server);
        assertNotNull(jar.getEntry("WASP-INF/package.xml"));
        assertNotNull(jar.getEntry("WASP-INF/classes/calc/Calc.class"));
        assertNotNull(jar.getEntry("WASP-INF/wsdl/Calc.wsdl"));
        jar.close();
        jar = new JarFile(client);
        assertNotNull(jar.getEntry("WASP-INF/package.xml"));
        // The client jar keeps classes at its root, while the server jar keeps them under
        // WASP-INF/classes.
        assertNotNull(jar.getEntry("calc/Calc.class"));
        jar.close();
        // Read through a jar: URL, straight from the jar without unpacking it.
        DeploymentDescriptor clientDD = new BuilderImpl().read("jar:" + client.toURI() + "!/WASP-INF/package.xml");
        assertEquals("CalcClient", clientDD.getName());
        assertTrue(clientDD.isClientPackage());

        File pckgDir = new File(home, "applications/calc");
        JarInputStream in = new JarInputStream(new FileInputStream(server));
        PackageHelper.unpack(in, pckgDir);
        in.close();
        DeploymentDescriptor dd = new BuilderImpl().read(new File(pckgDir, "WASP-INF/package.xml").toURI().toString());
        assertEquals("Calc", dd.getName());
        assertEquals("http://my.org", dd.getTargetNamespace());
        assertEquals("http://my.org", dd.getLicense().toExternalForm());
        ServiceEndpoint endpoint = (ServiceEndpoint) dd.getServiceEndpoints().get("Calc");
        assertEquals("/Calc", endpoint.getPath());
        assertEquals("calc.Calc", endpoint.getServiceInstance().getImplementationClass());
        assertEquals("Calc.wsdl", endpoint.getWsdlURI());
        Definition wsdl = WSDLUtil.readWSDL((String) null, new File(pckgDir, "WASP-INF/wsdl/Calc.wsdl").toURI().toString());
        // The endpoint's WSDL service QName must name a service present in the generated WSDL.
        assertNotNull(wsdl.getService(endpoint.getWsdlServiceQName()));

        FileOutputStream out = new FileOutputStream(new File(pckgDir, "WASP-INF/wasp.xml"));
        // Writes the converted configuration beside package.xml, where the update below must find
        // it.
        DescriptorConverter.ddToConfig(dd, out, "", null, false);
        out.close();
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        configurator.update();
        // The instance is looked up by the key string the converter gave it, and the binding by
        // its path.
        Configurable instance = configurator.getConfigurable("ServiceInstance", "[]{][http://my.org][Calc_inst]");
        assertNotNull(instance);
        assertEquals("/Calc", configurator.getConfigurable("ServiceBinding", "/Calc").getName());
    }

    /** Without -o the tool ends with its own message and status 1. */
    @Test
    public void missingOutputFile() throws Exception {
        // A child JVM lets the exit status be read; the arguments give -C and -p but no output
        // file.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), CmdPackageTool.class.getName(), "-C", "-p", "CalcClient")
            .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(1, p.waitFor());
        assertTrue(output, output.contains("PackageMakerException: Output file wasn't specified"));
    }
}
