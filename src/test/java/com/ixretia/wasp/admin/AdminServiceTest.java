/*
 * Starts one server for the whole class, with an extra Relay service compiled from source, and
 * drives the admin service through a web service stub. Relay reports the caller it received, and
 * can call the Relay at another URL, which shows the identity an endpoint uses for its own
 * outgoing calls. All tests share that server, so a setting changed by one test can still be in
 * force in the next. restart copies the home to a new directory and starts a second server process
 * on a free port, so that settings can be checked after a restart; post sends raw SOAP over HTTP
 * to exercise the endpoint interceptors.
 */
package com.ixretia.wasp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import javax.tools.ToolProvider;

import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.Property;
import org.garnetor.webservice.client.WebServiceHelper;
import org.garnetor.webservice.client.WebServiceLookup;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IdentityAssociationImpl;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.old.ServiceAdminInterface;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;
import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.PropertyPrefs;
import com.ixretia.wasp.admin.preferences.dispatch.general.GeneralPrefsDispatcher;
import com.ixretia.wasp.admin.preferences.dispatch.security.SecurityPrefsDispatcher;
import com.ixretia.wasp.admin.preferences.security.SecurityPrefs;

/**
 * The admin service of the project's server, called through a stub: service state, endpoint
 * interceptors, authorization and identity associations, server preferences, the settings kept
 * over a restart (a second server process from a copy of the home), the old service's debug
 * switch, and a caller without permission refused.
 */
public class AdminServiceTest {

    /**
     * The server URL returned by TestServer.start; every stub lookup and POST is built on it.
     */
    private static String base;

    /**
     * Stub for the admin service, whose calls go out with the identity chosen in start.
     */
    private static AdminService admin;

    /** The service of the test package at /Relay, called without credentials. */
    private static Relay relay;

    /** The server restarted from a copy of the home, if started. */
    private static Process restarted;

    /** who() names the caller of the request it answers; relay(url) gives who() at the URL. */
    public interface Relay {
        /**
         * Gives "anonymous" when the request carries no received credentials, otherwise the name
         * of the first principal of their subject.
         */
        String who();

        /**
         * Looks up the Relay at url and gives its who(); a failure is returned as the exception's
         * text instead of being thrown.
         */
        String relay(String url);
    }

    @BeforeClass
    public static void start() throws Exception {
        // The generated source and its class live in a new temporary directory, packaged below as
        // the service.
        File dir = Files.createTempDirectory("relay").toFile();
        File source = new File(dir, "relay/RelayImpl.java");
        source.getParentFile().mkdirs();
        String relayName = Relay.class.getCanonicalName();
        // getCanonicalName gives the dotted form that Java source accepts for the nested
        // interface, where getName would give the $ form.
        Files.write(source.toPath(), ("package relay; public class RelayImpl implements " + relayName + " {"
            + " public String who() { org.garnetor.security.server.ReceivedCredentials c ="
            + " org.garnetor.security.server.Current.getInstance().getReceivedCredentials();"
            + " return c == null ? \"anonymous\" : c.getSubject().getPrincipals().iterator().next().getName(); }"
            + " public String relay(String url) { try { return ((" + relayName + ") ((org.garnetor.webservice.client.WebServiceLookup)"
            + " org.garnetor.wasp.Context.getInstance(\"org.garnetor.webservice.client.WebServiceLookup\")).lookup(url, "
            + relayName + ".class)).who(); } catch (Exception e) { return e.toString(); } } }").getBytes("UTF-8"));
        // Compiled against the test class path so the generated class can see Relay and the
        // runtime classes; 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
            "-d", dir.getPath(), source.getPath()));
        // The compiled directory is packaged as a Relay service at /Relay with relay.RelayImpl as
        // its class, and the server is started with it.
        base = TestServer.start(TestServer.makePackage(dir, "-p", "Relay", "-n", "Relay", "-u", "/Relay", "-c", "relay.RelayImpl",
            "-s", dir.getPath()));
        // A second user with a password, used by aCallerWithoutPermissionIsRefused.
        PStore.getInstance(null).getUserStore().setUserProperty("bob", "password", "secret");
        // The admin identity for the stub calls that follow; aCallerWithoutPermissionIsRefused
        // switches it and switches it back.
        ToolsSetup.setSecurity("admin", "changeit");
        admin = (AdminService) lookup(base, "/admin/AdminService", AdminService.class);
        relay = (Relay) lookup(base, "/Relay", Relay.class);
        // No credentials on the relay stub, so its own calls arrive anonymous, as the "anonymous"
        // results later depend on.
        WebServiceHelper.setCredentials(relay, new Credentials[0]);
    }

    @AfterClass
    public static void stop() {
        // Stops the in-process server and, when one was started, the restarted process.
        Server.shutdown();
        if (restarted != null) {
            restarted.destroy();
        }
    }

    private static Object lookup(String server, String path, Class iface) throws Exception {
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        // Each service's WSDL is served at its path plus /wsdl, and the stub returned implements
        // iface.
        return lookup.lookup(server + path + "/wsdl", iface);
    }

    /**
     * Restarts the server: starts it in a second process from a copy of this server's home, on
     * another port, and gives its URL.
     */
    private static String restart() throws Exception {
        // At most one restarted process runs at a time; the one before is destroyed first.
        if (restarted != null) {
            restarted.destroy();
        }
        // what a stop writes out
        ((Configurator) Context.getInstance("org.garnetor.config.Configurator")).flush();
        Path home = new File(System.getProperty("wasp.location")).toPath();
        Path copy = Files.createTempDirectory("wasphome");
        // Only files are copied, each after creating its parent folders, so empty folders of the
        // home are not copied.
        for (Iterator i = Files.walk(home).iterator(); i.hasNext();) {
            Path from = (Path) i.next();
            if (!Files.isDirectory(from)) {
                Files.createDirectories(copy.resolve(home.relativize(from)).getParent());
                Files.copy(from, copy.resolve(home.relativize(from)));
            }
        }
        // Binding port 0 on the loopback address finds a free port, which is released for the new
        // server to take.
        ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        int port = socket.getLocalPort();
        socket.close();
        Path config = copy.resolve("conf/wasp.xml");
        Files.write(config, new String(Files.readAllBytes(config), "UTF-8")
            .replace("port=\"" + new URL(base).getPort() + "\"", "port=\"" + port + "\"").getBytes("UTF-8"));
        Path log = copy.resolve("server.log");
        // A new JVM with the same class path, the copy as its location and the server's main
        // class; its output goes to server.log in the copy.
        restarted = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
            System.getProperty("java.class.path"), "-Dwasp.location=" + copy, Server.class.getName())
            .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // Polls the log every 100 ms until the start message appears, failing if the process exits
        // or after 600 polls, about 60 seconds.
        for (int i = 0; !new String(Files.readAllBytes(log), "UTF-8").contains("WASP server started"); i++) {
            assertTrue("no restart, see " + log, restarted.isAlive() && i < 600);
            Thread.sleep(100);
        }
        return "http://127.0.0.1:" + port;
    }

    private static ServiceInstance instance(String name) throws Exception {
        // A linear search by instance name; a name that is not listed ends the test with an
        // AssertionError.
        ServiceInstanceInfo[] infos = admin.getServiceInstances();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].serviceInstance.name.equals(name)) {
                return infos[i].serviceInstance;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static ServiceEndpoint endpoint(String instanceName) throws Exception {
        // Only the instance's first endpoint is used.
        return admin.getServiceInstanceEndpoints(instance(instanceName))[0].serviceEndpoint;
    }

    /** The status and body of a POST of the bytes to the path. */
    private static String post(String path, byte[] body) throws Exception {
        return post(base, path, body);
    }

    private static String post(String server, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        int status = connection.getResponseCode();
        // Error statuses have their body in the error stream, which may be null, leaving the
        // status alone.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // Status and body are joined by a space, so callers can test a prefix such as "403 ".
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void serviceStateIsReadAndChanged() throws Exception {
        ServiceInstance deploy = instance("DeployService");
        admin.serviceInstanceStateControl(deploy, 16);
        // Each call with 32 returns a value that is checked after a change: 1 following the call
        // with 16, and 2 following the call with 8.
        assertEquals(1, admin.serviceInstanceStateControl(deploy, 32));
        admin.serviceInstanceStateControl(deploy, 8);
        assertEquals(2, admin.serviceInstanceStateControl(deploy, 32));
    }

    @Test
    public void endpointInterceptorsFilterLimitCountTimeAndLog() throws Exception {
        ServiceEndpointInfo[] endpoints = admin.getServiceInstanceEndpoints(instance("OldDeployService"));
        assertEquals(1, endpoints.length);
        ServiceEndpoint endpoint = endpoints[0].serviceEndpoint;
        String path = endpoint.path;
        // The smallest SOAP request: an envelope with an empty body.
        byte[] body = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body/></e:Envelope>".getBytes("UTF-8");

        admin.ipFilterInterceptorControl(endpoint, 128, false, new IpFilterRule[] {new IpFilterRule("10.0.0.0", "255.0.0.0", true)});
        assertEquals(1, admin.ipFilterInterceptorControl(endpoint, 32, false, null).rules.length);
        assertTrue(post(path, body).startsWith("403 "));
        admin.ipFilterInterceptorControl(endpoint, 1024, false, null);
        // After the call with 1024 the request is no longer refused with 403, whatever else the
        // endpoint answers.
        assertNotEquals(403, Integer.parseInt(post(path, body).substring(0, 3)));

        // A 10-byte limit, which the envelope exceeds, so the answer mentions that it is too
        // large.
        assertEquals(10, admin.messageSizeInterceptorControl(endpoint, 128, 10));
        assertTrue(post(path, body).contains("too large"));
        // After the call with 1024 the limit is reported as -1, and the same envelope passes.
        assertEquals(-1, admin.messageSizeInterceptorControl(endpoint, 1024, 0));
        assertTrue(!post(path, body).contains("too large"));

        admin.dataThroughputControl(endpoint, 128);
        admin.performanceControl(endpoint, 128);
        post(path, body);
        ServiceEndpointThroughputLog throughput = admin.dataThroughputControl(endpoint, 32);
        // Exactly one request, with bytes both in and out, must be counted after the single POST.
        assertEquals(1, throughput.requests);
        assertTrue(throughput.bytesIn > 0);
        assertTrue(throughput.bytesOut > 0);
        assertEquals(1, admin.performanceControl(endpoint, 32).requests);

        admin.debugControl(endpoint, 2);
        post(path, body);
        // The request body must appear in debug.txt under the admin application in the server's
        // location.
        assertTrue(new String(Files.readAllBytes(new File(System.getProperty("wasp.location"), "applications/admin/debug.txt").toPath()), "UTF-8").contains("<e:Body/>"));
    }

    @Test
    public void theOldServiceSwitchesTheDebugLog() throws Exception {
        // The old admin interface is looked up at its own path, beside the new admin service.
        ServiceAdminInterface old = (ServiceAdminInterface) lookup(base, "/admin/old/ServiceAdminService", ServiceAdminInterface.class);
        old.setDebug("/admin/DefaultSecurityInfo", true);
        assertTrue(old.isDebug("/admin/DefaultSecurityInfo"));
        // The new admin service must report the debug switch that the old service set on the same
        // endpoint.
        assertTrue(admin.debugControl(endpoint("DefaultSecurityInfo"), 32));
        old.setDebug("/admin/DefaultSecurityInfo", false);
        assertFalse(old.isDebug("/admin/DefaultSecurityInfo"));
    }

    @Test
    public void authorizationIsSwitchedOnAndOffWhileTheServerRuns() throws Exception {
        ServiceEndpoint endpoint = endpoint("Relay_inst");
        // With authorization required, the relay's anonymous call must be refused with a message
        // naming WSInvokePermission.
        admin.setAuthorizationRequired(endpoint, true);
        try {
            relay.who();
            fail("an anonymous call was authorized");
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("WSInvokePermission"));
        }
        admin.setAuthorizationRequired(endpoint, false);
        // Switching it off again must let the anonymous call through while the server keeps
        // running.
        assertEquals("anonymous", relay.who());
    }

    @Test
    public void theAssociatedIdentityMakesTheEndpointsOwnCalls() throws Exception {
        ServiceEndpoint endpoint = endpoint("Relay_inst");
        IdentityAssociationImpl association = new IdentityAssociationImpl();
        association.setProviderName("HttpBasic");
        association.setIdentityName("admin");
        association.setPassword("changeit".getBytes("UTF-8"));
        // HTTP Basic with the admin identity is associated with the Relay endpoint, so the
        // endpoint's own calls carry it.
        admin.addIdentityAssociation(endpoint, association);
        assertEquals("admin", admin.getIdentityAssociations(endpoint)[0].getIdentityName());
        // Relay calls its own URL, and the inner who() reports the associated identity, while the
        // outer call stays anonymous.
        assertEquals("admin", relay.relay(base + "/Relay/wsdl"));
        admin.removeIdentityAssociation(endpoint, association);
        // Once the association is removed, the endpoint's own call arrives anonymous again.
        assertEquals("anonymous", relay.relay(base + "/Relay/wsdl"));
    }

    /** Sets the security property j14.colour and gives the security properties read back. */
    private static TaggedList setColour(AdminService admin, String colour) throws Exception {
        TaggedStructure what = new TaggedStructure();
        // Selects the security group of the server preferences for both reading and writing.
        what.writeValue(AdminService.tvPREFERENCES_TYPE, "security");
        TaggedStructure prefs = (TaggedStructure) admin.getServerPreferences(what).readValue(AdminService.tvPREFERENCES);
        if (colour != null) {
            // A property list with the single j14.colour entry replaces the security properties in
            // the structure just read.
            TaggedList properties = new PropertiesPrefs(new Property[] {new PropertyPrefs("j14.colour", colour)}).toTaggedList(new TaggedList());
            ((TaggedStructure) prefs.readValue(SecurityPrefsDispatcher.tvSECURITY)).writeValue(SecurityPrefs.tvPROPERTIES, properties);
            what.writeValue(AdminService.tvPREFERENCES, prefs);
            admin.setServerPreferences(what);
            // After writing, a call with null reads the properties back from the server.
            return setColour(admin, null);
        }
        return (TaggedList) ((TaggedStructure) prefs.readValue(SecurityPrefsDispatcher.tvSECURITY)).readValue(SecurityPrefs.tvPROPERTIES);
    }

    @Test
    public void sizeLimitAndSecurityPropertiesOutliveARestart() throws Exception {
        setColour(admin, "red");
        TaggedList properties = setColour(admin, "teal");
        // One property after two writes, the second value in it: each write replaces the list
        // rather than adding to it.
        assertEquals(1, properties.getList().size());
        assertEquals("teal", new PropertiesPrefs(properties).getPropertiesMap().get("j14.colour"));
        ServiceEndpoint endpoint = endpoint("Relay_inst");
        // A 1000-byte limit on the Relay endpoint, returned as set.
        assertEquals(1000, admin.messageSizeInterceptorControl(endpoint, 128, 1000));
        admin.interceptorControl(endpoint, 16384, null);
        IdentityAssociationImpl association = new IdentityAssociationImpl();
        association.setProviderName("HttpBasic");
        association.setIdentityName("admin");
        association.setPassword("changeit".getBytes("UTF-8"));
        admin.addIdentityAssociation(endpoint, association);

        // The settings above must be in the home's files by the time restart copies them.
        String server = restart();
        AdminService restartedAdmin = (AdminService) lookup(server, "/admin/AdminService", AdminService.class);
        // The ServiceEndpoint from the first server still names the Relay endpoint on the
        // restarted one, which reports the limit set before.
        assertEquals(1000, restartedAdmin.messageSizeInterceptorControl(endpoint, 32, 0));
        // More than 3000 bytes of body, well over the 1000-byte limit.
        String large = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body>" + " ".repeat(3000) + "</e:Body></e:Envelope>";
        assertTrue(post(server, "/Relay", large.getBytes("UTF-8")).contains("Message too large"));
        assertEquals("teal", new PropertiesPrefs(setColour(restartedAdmin, null)).getPropertiesMap().get("j14.colour"));
        assertEquals("admin", restartedAdmin.getIdentityAssociations(endpoint)[0].getIdentityName());
        Relay restartedRelay = (Relay) lookup(server, "/Relay", Relay.class);
        WebServiceHelper.setCredentials(restartedRelay, new Credentials[0]);
        // A fresh anonymous stub for the restarted server, whose endpoint still makes its own call
        // as the associated identity.
        assertEquals("admin", restartedRelay.relay(server + "/Relay/wsdl"));

        admin.removeIdentityAssociation(endpoint, association);
        // The association is removed and the limit lifted, and a second restart must show both
        // changes too.
        assertEquals(-1, admin.messageSizeInterceptorControl(endpoint, 1024, 0));
        server = restart();
        assertEquals(-1, ((AdminService) lookup(server, "/admin/AdminService", AdminService.class)).messageSizeInterceptorControl(endpoint, 32, 0));
        restartedRelay = (Relay) lookup(server, "/Relay", Relay.class);
        WebServiceHelper.setCredentials(restartedRelay, new Credentials[0]);
        assertEquals("anonymous", restartedRelay.relay(server + "/Relay/wsdl"));
    }

    @Test
    public void endpointSecurityAndPolymorphismAreSet() throws Exception {
        ServiceEndpoint endpoint = admin.getServiceInstanceEndpoints(instance("ServiceAdminService"))[0].serviceEndpoint;
        // A single accepting provider is set on the ServiceAdminService endpoint and must be read
        // back.
        admin.setAcceptingSecurityProviders(endpoint, new String[] {"HttpBasic"});
        assertEquals("HttpBasic", admin.getAcceptingSecurityProviders(endpoint)[0]);
        try {
            // HTTP Basic together with HTTP Digest must be refused with a message about their
            // combination.
            admin.setAcceptingSecurityProviders(endpoint, new String[] {"HttpBasic", "HttpDigest"});
            fail("two exclusive providers");
        } catch (AdminServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("combination"));
        }
        admin.polymorphismControl(endpoint, 4);
        // After the call with 4, the call with 32 must return false.
        assertEquals(false, admin.polymorphismControl(endpoint, 32));
    }

    @Test
    public void serverPreferencesAreReadAndWritten() throws Exception {
        TaggedStructure what = new TaggedStructure();
        what.writeValue(AdminService.tvPREFERENCES_TYPE, "general");
        // The general preferences must contain their general section.
        TaggedStructure general = (TaggedStructure) admin.getServerPreferences(what).readValue(AdminService.tvPREFERENCES);
        assertTrue(general.contains(GeneralPrefsDispatcher.tvGENERAL));
        what.writeValue(AdminService.tvPREFERENCES, general);
        // The same structure is written back unchanged, and the result reports it as applied.
        assertEquals("General TaggedStructure was applied.", admin.setServerPreferences(what).readValue(AdminService.tvRESULT_OK));
    }

    @Test
    public void aCallerWithoutPermissionIsRefused() throws Exception {
        // The instance is looked up while still acting as admin, before the identity is switched.
        ServiceInstance deploy = instance("DeployService");
        ToolsSetup.setSecurity("bob", "secret");
        try {
            // The second user must be refused with "access denied" when reading the state.
            admin.serviceInstanceStateControl(deploy, 32);
            fail("bob may not read the state");
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("access denied"));
        } finally {
            // The admin identity is restored in finally, so the other tests keep their permissions
            // even when this one fails.
            ToolsSetup.setSecurity("admin", "changeit");
        }
    }
}
