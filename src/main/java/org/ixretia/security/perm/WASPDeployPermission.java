/*
 * The no-argument form grants the name "deploy"; with no action names, getActions returns null.
 */
package org.ixretia.security.perm;

/**
 * Deploying packages to the server.
 */
public class WASPDeployPermission extends WASPPermission {

    public WASPDeployPermission() {
        this("deploy");
    }

    public WASPDeployPermission(String name) {
        super(name, 0, new String[0]);
    }
}
