package com.ixretia.wasp.admin.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.util.Arrays;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookup;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.wasp.admin.PolicyManagement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J15 on the project's server: the SecureService, PolicyManagement and DefaultSecurityInfo of
 * the admin package through stubs; a call with a known user's credentials is admitted, without
 * them or with a wrong password it is refused, and a grant is seen by the next call.
 */
public class SecureServiceTest {

    private static String base;

    private static SecureService secureService;

    @BeforeClass
    public static void start() throws Exception {
        base = TestServer.start();
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        secureService = (SecureService) lookup.lookup(base + "/admin/SecureService/wsdl", SecureService.class);
    }

    @AfterClass
    public static void stop() {
        ToolsSetup.resetSecurity();
        Server.shutdown();
    }

    private static void assertRefused(String what) {
        try {
            secureService.getUserIds();
            fail(what + " was admitted");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void usersAreManagedByAnAdministratorOnly() throws Exception {
        ToolsSetup.setSecurity("admin", "changeit");
        secureService.addUser("bob");
        assertTrue(secureService.setUserProperty("bob", "password", "pw".getBytes("UTF-8")));
        assertTrue(Arrays.asList(secureService.getUserIds()).contains("bob"));

        ToolsSetup.setSecurity("bob", "pw");
        assertArrayEquals("a user sees only itself", new String[] {"bob"}, secureService.getUserIds());
        try {
            secureService.deleteUser("admin");
            fail("bob deleted admin");
        } catch (RuntimeException expected) {
        }
        ToolsSetup.setSecurity("bob", "wrong");
        assertRefused("a wrong password");
        ToolsSetup.resetSecurity();
        assertRefused("a call without credentials");
    }

    @Test
    public void grantThroughThePolicyIsSeenByTheNextCheck() throws Exception {
        ToolsSetup.setSecurity("admin", "changeit");
        secureService.setUserProperty("carol", "password", "pw".getBytes("UTF-8"));
        ToolsSetup.setSecurity("carol", "pw");
        assertArrayEquals(new String[] {"carol"}, secureService.getUserIds());
        ToolsSetup.setSecurity("admin", "changeit");
        assertTrue(secureService.addPermission(null, new WrappedPrincipal(new WASPPrincipal("carol")),
                new WrappedPermission(new PStorePermission("userstore", 1))));
        ToolsSetup.setSecurity("carol", "pw");
        assertTrue(Arrays.asList(secureService.getUserIds()).contains("admin"));

        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        PolicyManagement policy = (PolicyManagement) lookup.lookup(base + "/admin/PolicyManagement/wsdl", PolicyManagement.class);
        assertTrue(policy.isUpdatable());
    }

    @Test
    public void defaultSecurityInfoTellsTheProvidersWithoutCredentials() throws Exception {
        ToolsSetup.resetSecurity();
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        DefaultSecurityInfo info = (DefaultSecurityInfo) lookup.lookup(base + "/admin/DefaultSecurityInfo/wsdl",
                DefaultSecurityInfo.class);
        assertEquals(Arrays.asList("HttpBasic"), Arrays.asList(info.getAcceptingSPForEndpoint("/admin/DeployService")));
    }
}
