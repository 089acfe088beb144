package org.garnetor.security.server;

import org.garnetor.config.Configurable;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.PStore;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.security.policy.UpdateablePolicy;

/**
 * The module "SecurityModule" of a server's configuration: with it, security is on (its settings
 * are read where they are used). It opens the principal store and the policy at the start, which
 * make their files in a new wasp home.
 */
public class SecurityModule implements Module {

    public void load(Configurable config) {
    }

    public void init() throws WaspInternalException {
        try {
            PStore.getInstance(null);
        } catch (BadPasswordException e) {
            throw new WaspInternalException("Can't open the principal store", e);
        }
        UpdateablePolicy.getUpdateablePolicy();
    }

    public void destroy() {
    }
}
