/*
 * Tests the security runtime against one home directory made for the whole class. start points
 * wasp.location at the class's temporary folder, starts the runtime through a Context lookup of
 * the configurator, and stores a password for a test user. The tests authenticate through the
 * HttpBasic authenticator and add permissions and roles through the UpdateablePolicy. Those grants
 * are checked on the policy and again on a FilePolicy built afresh from what was saved. A key is
 * also stored, read, reopened from its file and deleted in the key store. All tests run on the
 * state that start prepares.
 */
package org.garnetor.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.Subject;

import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.FileKeyStore;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.server.Current;
import org.garnetor.wasp.Context;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.FilePolicy;
import org.ixretia.security.policy.UpdateablePolicy;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The security runtime on a wasp home: users and passwords of the user store, grants and roles of
 * the policy file, keys of the key store.
 */
public class SecurityRuntimeTest {

    /**
     * Static, so the home directory outlives the single runtime started for the class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        // The property must be set before the lookup below, which starts the runtime from that
        // home.
        System.setProperty("wasp.location", tmp.getRoot().getPath());
        Context.getInstance("org.garnetor.config.Configurator");
        // The password is kept as a user property named password in the user store.
        PStore.getInstance(null).getUserStore().setUserProperty("alice", "password", "secret");
    }

    /**
     * Returns the authenticator's result code; the tests take 0 as success and anything else as
     * failure.
     */
    private static int authenticate(String name, String password) throws Exception {
        return Current.getInstance().getAuthenticator("HttpBasic")
                .authenticate(name, password.getBytes(StandardCharsets.UTF_8)).resultCode;
    }

    @Test
    public void wrongPasswordFailsAuthentication() throws Exception {
        assertEquals(0, authenticate("alice", "secret"));
        // A wrong password and an unknown user both give a non-zero code.
        assertTrue(authenticate("alice", "wrong") != 0);
        assertTrue(authenticate("nobody", "secret") != 0);
        // A newly made home already has an administrator account that authenticates with its
        // default password.
        assertEquals("the new wasp home's administrator", 0, authenticate("admin", "changeit"));
    }

    @Test
    public void grantSurvivesReload() {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        // A read-only Subject whose only principal is the test user, with empty credential sets.
        Subject alice = new Subject(true, Collections.singleton(new WASPPrincipal("alice")), Collections.EMPTY_SET,
                Collections.EMPTY_SET);
        // The test expects a grant made with 3 to imply this request made with 1.
        WSConfigPermission read = new WSConfigPermission("/shop", 1);
        // Before any grant, the user holds nothing that implies the request.
        assertFalse(policy.getPermissions(alice, null).implies(read));
        // addPermision returns true when the permission is added.
        assertTrue(policy.addPermision(null, new WASPPrincipal("alice"), new WSConfigPermission("/shop", 3)));
        assertTrue(policy.addPermision(null, new WASPPrincipal("alice"), new WSInvokePermission("/shop", new String[] {"a", "b"})));
        assertTrue(policy.getPermissions(alice, null).implies(read));
        // The grant covers only /shop, not another path.
        assertFalse("another endpoint", policy.getPermissions(alice, null).implies(new WSConfigPermission("/bank", 1)));
        // A null subject gets none of the user's grants.
        assertFalse("anyone", policy.getPermissions(null, null).implies(read));

        // A new FilePolicy built from an empty map still finds the grants, which shows they were
        // saved.
        UpdateablePolicy reloaded = new FilePolicy(new HashMap());
        assertTrue(reloaded.getPermissions(alice, null).implies(read));
        // The invoke grant named operations a and b, so b is implied and c is not.
        assertTrue(reloaded.getPermissions(alice, null).implies(new WSInvokePermission("/shop", "b")));
        assertFalse(reloaded.getPermissions(alice, null).implies(new WSInvokePermission("/shop", "c")));
    }

    @Test
    public void roleGivesItsPermissionsToThoseAssignedIt() {
        UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
        WASPPrincipal carol = new WASPPrincipal("carol");
        // The role holds the same path with 31, whose bits include 8, and the test expects that to
        // imply this request.
        WSStatePermission start = new WSStatePermission("/bank", 8);
        policy.addPermissionToRole("operators", new WSStatePermission("/bank", 31));
        // A role is assigned by granting a WASPRole permission to the principal.
        policy.addPermision(null, carol, new WASPRole("operators"));
        assertTrue(policy.getPrincipalPermissions(null, carol, true).implies(start));
        // As these two checks show, the third argument decides whether the permissions of assigned
        // roles are counted.
        assertFalse(policy.getPrincipalPermissions(null, carol, false).implies(start));
        // Removal returns true, and afterwards the role no longer gives the permission even with
        // roles counted.
        assertTrue(policy.removePermissionFromRole("operators", new WSStatePermission("/bank", 31)));
        assertFalse(policy.getPrincipalPermissions(null, carol, true).implies(start));
    }

    @Test
    public void keyIsKeptWithItsPassword() throws Exception {
        KeyStore keys = PStore.getInstance(null).getKeyStore();
        // Only the encoded bytes of the key are compared, not their values.
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        // The key is stored under alias session with its own key password.
        keys.setKeyEntry("session", "keypw", key, null);
        assertArrayEquals(key.getEncoded(), keys.getKey("session", "keypw").getEncoded());
        try {
            // A wrong key password must raise BadPasswordException, not return a key.
            keys.getKey("session", "wrong");
            fail("a wrong key password opened the key");
        } catch (BadPasswordException expected) {
        }
        // Reopening conf/keystore.p12 under the home with the default store password shows the
        // entry was written to disk.
        KeyStore reopened = new FileKeyStore(PStore.getWaspHomeFile("conf/keystore.p12"), PStore.DEFAULT_PASSWORD);
        assertTrue(reopened.isKeyEntry("session"));
        keys.deleteEntry("session");
        assertFalse(keys.containsAlias("session"));
    }
}
