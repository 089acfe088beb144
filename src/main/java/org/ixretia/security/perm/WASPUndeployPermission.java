package org.ixretia.security.perm;

/**
 * Undeploying a package (its encoded name).
 */
public class WASPUndeployPermission extends WASPPermission {

    public WASPUndeployPermission(String name) {
        super(name, 0, new String[0]);
    }
}
