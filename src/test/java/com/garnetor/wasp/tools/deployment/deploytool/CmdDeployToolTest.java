/*
 * Builds a Calc service once per class in two forms, then starts the test server that every call
 * targets. The first form is a package made by the package tool. The second is an old-format jar
 * holding config.xml, package.xml, the WSDL taken from that package and the compiled class. The
 * deploy tool runs in a child JVM through deployToolAs, which appends the target and credentials
 * and returns the merged output ending in "exit N", so tests check both message and status from
 * its tail. The old admin services are reached in-process through stubs after
 * ToolsSetup.setSecurity. All tests share one server, and each test that deploys undeploys again
 * when its assertions pass.
 */
package com.garnetor.wasp.tools.deployment.deploytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.MessageAttachment;
import org.garnetor.webservice.client.WebServiceLookup;
import org.ixretia.wasp.admin.DeployException;
import org.ixretia.wasp.admin.old.PackageInfo;
import org.ixretia.wasp.admin.old.ServiceAdminInterface;
import org.ixretia.wasp.admin.old.ServiceInfo;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The deploy tool from its command line, in its own JVM, against the project's server started
 * here: a package built by the package tool is deployed, listed, called through a stub and
 * undeployed through the server's DeployService. The old (3.0) DeployService and
 * ServiceAdminService of the admin package do the same through stubs with a package of the old
 * format.
 */
public class CmdDeployToolTest {

    /** The client's view of the deployed service. */
    public interface Calc {
        /**
         * The stub binds this to the deployed calc.Calc's add; in the test, 2 and 3 give 5.
         */
        int add(int a, int b);
    }

    /** The client's view of the old DeployService. */
    public interface OldDeployService {
        void deployPackage(String packageContext, MessageAttachment attachment) throws DeployException;

        void undeployPackage(boolean ignoreDependencies, String packageName) throws DeployException;
    }

    /**
     * Temporary root for the Calc source, its classes, both packages and the deploy tool's own
     * wasp.location (toolhome).
     */
    private static File home;

    /**
     * The server package from TestServer.makePackage; the deploy tests send it, and the old jar
     * takes its WSDL from it.
     */
    private static File calcJar;

    /**
     * The server's address as TestServer.start returns it; service paths such as /Calc/wsdl are
     * appended to it, and it is the deploy tool's -t value.
     */
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("deploytool").toFile();
        File src = new File(home, "calc/Calc.java");
        File classes = new File(home, "classes");
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), "package calc; public class Calc { public int add(int a, int b) { return a + b; } }".getBytes("UTF-8"));
        // The system compiler returns 0 only when compiling succeeds, so a broken source stops the
        // class here before any package is made.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
        calcJar = TestServer.makePackage(home, "-p", "Calc", "-n", "Calc", "-u", "/Calc", "-c", "calc.Calc", "-s", classes.getPath());

        // the same service as a package of the old format: config.xml and package.xml beside the classes
        JarFile calc = new JarFile(calcJar);
        JarOutputStream old = new JarOutputStream(new FileOutputStream(new File(home, "old.jar")));
        put(old, "config.xml", ("<config><ServiceInstance name='CalcInst' class='calc.Calc'/>"
            + "<ServiceBinding name='/OldCalc' classRef='CalcInst'><wsdl file='Calc.wsdl' service='w:JavaService'"
            + " xmlns:w='http://ixretia.com/wsdl/calc/'/></ServiceBinding></config>").getBytes("UTF-8"));
        put(old, "package.xml", "<package name='OldCalc' version='2.0' author='Me'/>".getBytes("UTF-8"));
        // The WSDL is read from the freshly made package, so this must run after makePackage;
        // config.xml refers to it as Calc.wsdl at the jar's root.
        put(old, "Calc.wsdl", calc.getInputStream(calc.getEntry("WASP-INF/wsdl/Calc.wsdl")).readAllBytes());
        put(old, "calc/Calc.class", Files.readAllBytes(new File(classes, "calc/Calc.class").toPath()));
        // Closing the output stream finishes the jar; the old-services test reads old.jar only
        // after this.
        old.close();
        calc.close();

        // The server starts only after both packages are on disk; stop shuts it down after the
        // last test.
        base = TestServer.start();
    }

    @AfterClass
    public static void stop() {
        Server.shutdown();
    }

    /**
     * Writes one entry; closeEntry must follow each write before the next putNextEntry.
     */
    private static void put(JarOutputStream jar, String name, byte[] content) throws Exception {
        jar.putNextEntry(new JarEntry(name));
        jar.write(content);
        jar.closeEntry();
    }

    private static String deployTool(String... args) throws Exception {
        return deployToolAs("admin", "changeit", args);
    }

    /** Runs the deploy tool in a JVM of its own; returns what it printed, with its exit status last. */
    private static String deployToolAs(String user, String password, String... args) throws Exception {
        // Nine slots besides args: five before them (java, -cp, the class path, the tool's
        // wasp.location, the main class) and four after (-t, base, username, password). With args
        // {"--list"} the array has ten elements, with "--list" at index 5 and "-t" at 6.
        String[] command = new String[args.length + 9];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "-Dwasp.location=" + new File(home, "toolhome");
        command[4] = CmdDeployTool.class.getName();
        System.arraycopy(args, 0, command, 5, args.length);
        System.arraycopy(new String[] {"-t", base, "--username=" + user, "--password=" + password}, 0, command, args.length + 5, 4);
        // Stderr is merged into stdout, so the tool's error messages land in the returned text.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a child that fills the pipe cannot
        // block while the parent waits on it.
        String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
        return output + "exit " + p.waitFor();
    }

    @Test
    public void deployListCallUndeploy() throws Exception {
        String output = deployTool("--deploy", "-j", calcJar.getPath());
        assertTrue(output, output.endsWith("Succesfully deployed.\nexit 0"));
        output = deployTool("--list");
        assertTrue(output, output.contains("/, {http://my.org}Calc, 1.0\n"));

        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        assertEquals(5, ((Calc) lookup.lookup(base + "/Calc/wsdl", Calc.class)).add(2, 3));

        // The package is named by its namespace and name joined with a colon.
        output = deployTool("--undeploy", "-p", "http://my.org:Calc");
        assertTrue(output, output.endsWith("Successfully undeployed.\nexit 0"));
        output = deployTool("--list");
        assertFalse(output, output.contains("Calc"));
        // Once Calc is gone, the listing still reports one package.
        assertTrue(output, output.contains("1 package on the server"));
    }

    @Test
    public void undeployingAMissingPackageEndsWithTheToolsMessage() throws Exception {
        String output = deployTool("--undeploy", "-p", "http://my.org:Missing");
        // The first line is the tool's security-provider notice, printed before the error.
        assertTrue(output, output.startsWith("  using security provider:HttpBasic\nError occurs during undeploying. Unable to undeploy package:"));
        assertTrue(output, output.endsWith("exit 1"));
    }

    /** A user the policy grants nothing may neither deploy nor see the deployed packages. */
    @Test
    public void deployingWithoutPermissionIsRefused() throws Exception {
        // Gives the new user a password in the user store; nothing in the test grants this user
        // deploy permission.
        PStore.getInstance(null).getUserStore().setUserProperty("bob", "password", "secret");
        String output = deployToolAs("bob", "secret", "--deploy", "-j", calcJar.getPath());
        assertTrue(output, output.contains("Error during deploying. access denied (\"org.ixretia.security.perm.WASPDeployPermission\""));
        assertTrue(output, output.endsWith("exit 1"));
        output = deployToolAs("bob", "secret", "--list");
        // Listing does not fail for this user; it reports no packages.
        assertTrue(output, output.contains("0 packages on the server"));
    }

    @Test
    public void oldServicesDeployListAndUndeployAnOldPackage() throws Exception {
        // Sets the in-process client's credentials for the stubs looked up below.
        ToolsSetup.setSecurity("admin", "changeit");
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        OldDeployService deploy = (OldDeployService) lookup.lookup(base + "/admin/old/DeployService/wsdl", OldDeployService.class);
        ServiceAdminInterface admin = (ServiceAdminInterface) lookup.lookup(base + "/admin/old/ServiceAdminService/wsdl",
            ServiceAdminInterface.class);

        MessageAttachment jar = new MessageAttachment();
        jar.setData(new FileInputStream(new File(home, "old.jar")));
        jar.setContentType("application/binary");
        // An empty package context is passed with the jar.
        deploy.deployPackage("", jar);

        PackageInfo[] packages = admin.getPackages();
        assertEquals(1, packages.length);
        // Name, version and author come from package.xml, the endpoint from the ServiceBinding
        // name in config.xml, and the service name below from the ServiceInstance name.
        assertEquals("OldCalc", packages[0].name);
        assertEquals("2.0", packages[0].version);
        assertEquals("Me", packages[0].author);
        assertEquals("/OldCalc", packages[0].services[0].bindings[0].endpoint);
        ServiceInfo[] services = admin.getServices();
        assertEquals(1, services.length);
        assertEquals("CalcInst", services[0].name);

        deploy.undeployPackage(false, "OldCalc");
        assertEquals(0, admin.getPackages().length);
        // A second undeploy of the same package must throw rather than pass silently.
        try {
            deploy.undeployPackage(false, "OldCalc");
            fail("undeployed twice");
        } catch (DeployException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("isn't installed"));
        }
    }
}
