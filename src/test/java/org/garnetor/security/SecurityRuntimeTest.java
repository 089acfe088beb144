package org.garnetor.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.security.auth.Subject;

import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.garnetor.wasp.Context;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.policy.FilePolicy;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The security runtime on a wasp home: users and passwords of the user store, grants of the
 * policy file.
 */
public class SecurityRuntimeTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("wasp.location", tmp.getRoot().getPath());
        Context.getInstance("org.garnetor.config.Configurator");
        PStore.getInstance(null).getUserStore().setUserProperty("alice", "password", "secret");
    }

    private static int authenticate(String name, String password) throws Exception {
        return Current.getInstance().getAuthenticator("HttpBasic")
                .authenticate(name, password.getBytes(StandardCharsets.UTF_8)).resultCode;
    }

    @Test
    public void wrongPasswordFailsAuthentication() throws Exception {
        assertEquals(0, authenticate("alice", "secret"));
        assertTrue(authenticate("alice", "wrong") != 0);
        assertTrue(authenticate("nobody", "secret") != 0);
        assertEquals("the new wasp home's administrator", 0, authenticate("admin", "changeit"));
    }

    @Test
    public void grantSurvivesReload() {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        Subject alice = new Subject(true, Collections.singleton(new WASPPrincipal("alice")), Collections.EMPTY_SET,
                Collections.EMPTY_SET);
        WSConfigPermission read = new WSConfigPermission("/shop", 1);
        assertFalse(policy.getPermissions(alice, null).implies(read));
        assertTrue(policy.addPermision(null, new WASPPrincipal("alice"), new WSConfigPermission("/shop", 3)));
        assertTrue(policy.addPermision(null, new WASPPrincipal("alice"), new WSInvokePermission("/shop", new String[] {"a", "b"})));
        assertTrue(policy.getPermissions(alice, null).implies(read));
        assertFalse("another endpoint", policy.getPermissions(alice, null).implies(new WSConfigPermission("/bank", 1)));
        assertFalse("anyone", policy.getPermissions(null, null).implies(read));

        UpdateablePolicy reloaded = new FilePolicy(new HashMap());
        assertTrue(reloaded.getPermissions(alice, null).implies(read));
        assertTrue(reloaded.getPermissions(alice, null).implies(new WSInvokePermission("/shop", "b")));
        assertFalse(reloaded.getPermissions(alice, null).implies(new WSInvokePermission("/shop", "c")));
    }
}
