package org.ixretia.security.policy;

import java.security.AccessControlException;
import java.security.Permission;

import javax.security.auth.Subject;

import org.garnetor.config.Configurator;
import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.wasp.Context;

/**
 * Checks that the caller of the current request holds a permission under the policy. Security is
 * on when the configuration has the module "SecurityModule"; without it every check passes.
 */
public class WASPAccessController {

    public static void checkPermission(Permission permission) throws AccessControlException {
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        if (configurator.getConfigurable("module", "SecurityModule") == null) {
            return;
        }
        ReceivedCredentials creds = Current.getInstance().getReceivedCredentials();
        Subject subject = creds == null ? null : ((Credentials) creds).getSubject();
        if (!UpdateablePolicy.getUpdateablePolicy().getPermissions(subject, null).implies(permission)) {
            throw new AccessControlException("access denied " + permission, permission);
        }
    }
}
