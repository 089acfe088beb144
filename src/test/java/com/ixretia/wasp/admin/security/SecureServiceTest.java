/*
 * Exercises the admin security services against a test server that is started once for the whole
 * class, with the server's key store built from keytool output. start creates RSA key pairs with
 * keytool, copies the server entry into a PKCS12 store under the server's password, assigns that
 * file to TestServer, starts the server and looks up a SecureService stub. stop clears the client
 * credentials and shuts the server down. Each test first sets or resets the client credentials
 * through ToolsSetup, which decides how the call is admitted. Nothing undoes the users, grants or
 * key entries a test adds, because all tests share the one server.
 */
package com.ixretia.wasp.admin.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garnetor.wasp.ToolsSetup;
import com.garnetor.wasp.server.Server;
import com.garnetor.wasp.server.TestServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.security.WASPPrincipal;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookup;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.wasp.admin.PolicyManagement;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * On the project's server: the SecureService, PolicyManagement and DefaultSecurityInfo of
 * the admin package through stubs; a call with a known user's credentials is admitted, without
 * them or with a wrong password it is refused, and a grant is seen by the next call. The server's
 * key store is one that keytool made.
 */
public class SecureServiceTest {

    /**
     * Base URL returned by TestServer.start, from which each service's WSDL address is built.
     */
    private static String base;

    private static SecureService secureService;

    /**
     * Temporary directory holding the keytool stores and the exported certificate, which a later
     * test compares against.
     */
    private static File keys;

    /**
     * Runs the JDK's keytool with the store password changeit placed before the given arguments.
     * Error output is merged into standard output, so a nonzero exit fails with keytool's text as
     * the message.
     */
    private static void keytool(String... args) throws Exception {
        List command = new ArrayList(Arrays.asList(new String[] {new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-storepass", "changeit"}));
        command.addAll(Arrays.asList(args));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so the process cannot stall on a full
        // pipe.
        String output = new String(keytool.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, keytool.waitFor());
    }

    @BeforeClass
    public static void start() throws Exception {
        keys = Files.createTempDirectory("keys").toFile();
        // made.p12 holds the server pair, server.cer its exported certificate, and peer.p12 a
        // second pair whose certificate is stored through the service later.
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=server", "-alias", "server", "-keystore", keys + "/made.p12");
        keytool("-exportcert", "-alias", "server", "-keystore", keys + "/made.p12", "-file", keys + "/server.cer");
        keytool("-genkeypair", "-keyalg", "RSA", "-dname", "CN=peer", "-alias", "peer", "-keystore", keys + "/peer.p12");
        // the entry copied into a store of the server's password, which keytool can't set (shorter than 6)
        KeyStore made = KeyStore.getInstance(new File(keys, "made.p12"), "changeit".toCharArray());
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null initializes an empty store, which must happen before entries are set.
        store.load(null, null);
        store.setKeyEntry("server", made.getKey("server", "changeit".toCharArray()), "wasp".toCharArray(),
                made.getCertificateChain("server"));
        // The store file is written and assigned before TestServer.start runs.
        TestServer.keyStore = new File(keys, "keystore.p12");
        try (OutputStream out = new FileOutputStream(TestServer.keyStore)) {
            store.store(out, "wasp".toCharArray());
        }
        base = TestServer.start();
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        // The stub is built from the WSDL served at base plus /admin/SecureService/wsdl.
        secureService = (SecureService) lookup.lookup(base + "/admin/SecureService/wsdl", SecureService.class);
    }

    @AfterClass
    public static void stop() {
        // Credentials are cleared first so none set by this class remain after it.
        ToolsSetup.resetSecurity();
        Server.shutdown();
    }

    /**
     * Any RuntimeException from getUserIds counts as a refusal, and a normal return fails the test
     * with the given reason.
     */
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

        // As bob, getUserIds returns only bob, and deleting admin must throw.
        ToolsSetup.setSecurity("bob", "pw");
        assertArrayEquals("a user sees only itself", new String[] {"bob"}, secureService.getUserIds());
        try {
            secureService.deleteUser("admin");
            fail("bob deleted admin");
        } catch (RuntimeException expected) {
        }
        // A wrong password and then no credentials at all must each be refused.
        ToolsSetup.setSecurity("bob", "wrong");
        assertRefused("a wrong password");
        ToolsSetup.resetSecurity();
        assertRefused("a call without credentials");
    }

    @Test
    public void grantThroughThePolicyIsSeenByTheNextCheck() throws Exception {
        ToolsSetup.setSecurity("admin", "changeit");
        // carol is created only by setting her password property, with no addUser call before it.
        secureService.setUserProperty("carol", "password", "pw".getBytes("UTF-8"));
        ToolsSetup.setSecurity("carol", "pw");
        assertArrayEquals(new String[] {"carol"}, secureService.getUserIds());
        ToolsSetup.setSecurity("admin", "changeit");
        // Passing a null code source grants the store permission to carol. Her next getUserIds
        // then lists admin as well, not just herself.
        assertTrue(secureService.addPermission(null, new WrappedPrincipal(new WASPPrincipal("carol")),
                new WrappedPermission(new PStorePermission("userstore", 1))));
        ToolsSetup.setSecurity("carol", "pw");
        assertTrue(Arrays.asList(secureService.getUserIds()).contains("admin"));

        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        PolicyManagement policy = (PolicyManagement) lookup.lookup(base + "/admin/PolicyManagement/wsdl", PolicyManagement.class);
        assertTrue(policy.isUpdatable());
    }

    @Test
    public void policyManagementEditsPermissionsAndRoles() throws Exception {
        ToolsSetup.setSecurity("admin", "changeit");
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        PolicyManagement policy = (PolicyManagement) lookup.lookup(base + "/admin/PolicyManagement/wsdl", PolicyManagement.class);
        assertFalse("a new home's policy has no roles", policy.getRoleNames().hasNext());
        Principal dave = new WASPPrincipal("dave");
        ACLPermission perm = new ACLPermission("perm", "get");
        assertTrue(policy.addPermission(null, dave, perm));
        // The permission collection's elements are listed to check membership after adding, and
        // implies is used after removing.
        assertTrue(Collections.list(policy.getPrincipalPermissions(null, dave).elements()).contains(perm));
        assertTrue(policy.removePermission(null, dave, perm));
        assertFalse(policy.getPrincipalPermissions(null, dave).implies(perm));
        // A grant made under the file:/apps/ code source is seen with that code source but not
        // with null, so grants are kept separately per code source.
        CodeSource code = new CodeSource(new URL("file:/apps/"), (Certificate[]) null);
        assertTrue(policy.addPermission(code, dave, perm));
        assertTrue(policy.getPrincipalPermissions(code, dave).implies(perm));
        assertFalse(policy.getPrincipalPermissions(null, dave).implies(perm));

        List names = new ArrayList();
        for (PrincipalEntries entries = policy.getPrincipalEntries(); entries.hasNext();) {
            names.add(entries.getPrincipal().getName());
        }
        assertTrue(names.contains("admin"));

        // After this grant the role names are exactly ["auditor"].
        assertTrue(policy.addPermissionToRole("auditor", perm));
        assertTrue(Collections.list(policy.getRolePermissions("auditor").elements()).contains(perm));
        List roles = new ArrayList();
        for (Iterator it = policy.getRoleNames(); it.hasNext();) {
            roles.add(it.next());
        }
        assertEquals(Arrays.asList("auditor"), roles);
    }

    @Test
    public void keyStoreGivesOutAndTakesKeytoolsEntries() throws Exception {
        ToolsSetup.setSecurity("admin", "changeit");
        Certificate[] chain = secureService.getCertificateChain("server");
        // The first certificate in the chain must equal the bytes keytool exported, and the key
        // fetched with the password wasp must match the key in made.p12.
        assertArrayEquals(Files.readAllBytes(new File(keys, "server.cer").toPath()), chain[0].getEncoded());
        Key key = secureService.getKey("server", "wasp");
        assertTrue(key instanceof RSAPrivateKey);
        KeyStore made = KeyStore.getInstance(new File(keys, "made.p12"), "changeit".toCharArray());
        assertArrayEquals(made.getKey("server", "changeit".toCharArray()).getEncoded(), key.getEncoded());

        // The copied entry and the peer certificate are stored through the service, and getAlias
        // must find the peer certificate under the alias peer.
        secureService.setKeyEntry("copy", "wasp", key, chain);
        assertArrayEquals(key.getEncoded(), secureService.getKey("copy", "wasp").getEncoded());
        Certificate peer = KeyStore.getInstance(new File(keys, "peer.p12"), "changeit".toCharArray()).getCertificate("peer");
        secureService.setCertificateEntry("peer", new Certificate[] {peer});
        assertEquals("peer", secureService.getAlias(peer));
    }

    @Test
    public void defaultSecurityInfoTellsTheProvidersWithoutCredentials() throws Exception {
        // The calls below are made without credentials, and HttpBasic must be the only provider
        // reported.
        ToolsSetup.resetSecurity();
        WebServiceLookup lookup = (WebServiceLookup) Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        DefaultSecurityInfo info = (DefaultSecurityInfo) lookup.lookup(base + "/admin/DefaultSecurityInfo/wsdl",
                DefaultSecurityInfo.class);
        assertEquals(Arrays.asList("HttpBasic"), Arrays.asList(info.getAcceptingSPForEndpoint("/admin/DeployService")));
        DefaultSecurityInfo.SecurityProvider[] providers = info.getSecurityProviders();
        assertEquals(1, providers.length);
        assertEquals("HttpBasic", providers[0].getProviderName());
        assertEquals("org.garnetor.security.providers.HttpBasicProvider", providers[0].getProviderClass());
    }
}
