package com.ixretia.wasp.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookup;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.IpFilterRule;
import org.ixretia.wasp.admin.ServiceEndpoint;
import org.ixretia.wasp.admin.ServiceEndpointInfo;
import org.ixretia.wasp.admin.ServiceEndpointThroughputLog;
import org.ixretia.wasp.admin.ServiceInstance;
import org.ixretia.wasp.admin.ServiceInstanceInfo;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;
import com.ixretia.wasp.admin.preferences.dispatch.general.GeneralPrefsDispatcher;

/**
 * The admin service of the project's server, called through a stub: service state, endpoint
 * interceptors and server preferences, and a caller without permission refused.
 */
public class AdminServiceTest {

    private static String base;

    private static AdminService admin;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();
        PStore.getInstance(null).getUserStore().setUserProperty("bob", "password", "secret");
        ToolsSetup.setSecurity("admin", "changeit");
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        admin = (AdminService) lookup.lookup(base + "/admin/AdminService/wsdl", AdminService.class);
    }

    @AfterClass
    public static void stop() {
        Server.shutdown();
    }

    private static ServiceInstance instance(String name) throws Exception {
        ServiceInstanceInfo[] infos = admin.getServiceInstances();
        for (int i = 0; i < infos.length; i++) {
            if (infos[i].serviceInstance.name.equals(name)) {
                return infos[i].serviceInstance;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The status and body of a POST of the bytes to the path. */
    private static String post(String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void serviceStateIsReadAndChanged() throws Exception {
        ServiceInstance deploy = instance("DeployService");
        admin.serviceInstanceStateControl(deploy, 16);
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
        byte[] body = "<e:Envelope xmlns:e=\"http://schemas.xmlsoap.org/soap/envelope/\"><e:Body/></e:Envelope>".getBytes("UTF-8");

        admin.ipFilterInterceptorControl(endpoint, 128, false, new IpFilterRule[] {new IpFilterRule("10.0.0.0", "255.0.0.0", true)});
        assertEquals(1, admin.ipFilterInterceptorControl(endpoint, 32, false, null).rules.length);
        assertTrue(post(path, body).startsWith("403 "));
        admin.ipFilterInterceptorControl(endpoint, 1024, false, null);
        assertNotEquals(403, Integer.parseInt(post(path, body).substring(0, 3)));

        assertEquals(10, admin.messageSizeInterceptorControl(endpoint, 128, 10));
        assertTrue(post(path, body).contains("too large"));
        assertEquals(-1, admin.messageSizeInterceptorControl(endpoint, 1024, 0));
        assertTrue(!post(path, body).contains("too large"));

        admin.dataThroughputControl(endpoint, 128);
        admin.performanceControl(endpoint, 128);
        post(path, body);
        ServiceEndpointThroughputLog throughput = admin.dataThroughputControl(endpoint, 32);
        assertEquals(1, throughput.requests);
        assertTrue(throughput.bytesIn > 0);
        assertTrue(throughput.bytesOut > 0);
        assertEquals(1, admin.performanceControl(endpoint, 32).requests);

        admin.debugControl(endpoint, 2);
        post(path, body);
        assertTrue(new String(Files.readAllBytes(new File(System.getProperty("wasp.location"), "applications/admin/debug.txt").toPath()), "UTF-8").contains("<e:Body/>"));
    }

    @Test
    public void endpointSecurityAndPolymorphismAreSet() throws Exception {
        ServiceEndpoint endpoint = admin.getServiceInstanceEndpoints(instance("ServiceAdminService"))[0].serviceEndpoint;
        admin.setAcceptingSecurityProviders(endpoint, new String[] {"HttpBasic"});
        assertEquals("HttpBasic", admin.getAcceptingSecurityProviders(endpoint)[0]);
        try {
            admin.setAcceptingSecurityProviders(endpoint, new String[] {"HttpBasic", "HttpDigest"});
            fail("two exclusive providers");
        } catch (AdminServiceException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("combination"));
        }
        admin.polymorphismControl(endpoint, 4);
        assertEquals(false, admin.polymorphismControl(endpoint, 32));
    }

    @Test
    public void serverPreferencesAreReadAndWritten() throws Exception {
        TaggedStructure what = new TaggedStructure();
        what.writeValue(AdminService.tvPREFERENCES_TYPE, "general");
        TaggedStructure general = (TaggedStructure) admin.getServerPreferences(what).readValue(AdminService.tvPREFERENCES);
        assertTrue(general.contains(GeneralPrefsDispatcher.tvGENERAL));
        what.writeValue(AdminService.tvPREFERENCES, general);
        assertEquals("General TaggedStructure was applied.", admin.setServerPreferences(what).readValue(AdminService.tvRESULT_OK));
    }

    @Test
    public void aCallerWithoutPermissionIsRefused() throws Exception {
        ServiceInstance deploy = instance("DeployService");
        ToolsSetup.setSecurity("bob", "secret");
        try {
            admin.serviceInstanceStateControl(deploy, 32);
            fail("bob may not read the state");
        } catch (RuntimeException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("access denied"));
        } finally {
            ToolsSetup.setSecurity("admin", "changeit");
        }
    }
}
