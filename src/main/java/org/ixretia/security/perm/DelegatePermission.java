package org.ixretia.security.perm;

/**
 * Granting to others the permissions on an object that its owner holds.
 */
public abstract class DelegatePermission extends WASPPermission {

    public DelegatePermission(String name) {
        super(name, 0, new String[0]);
    }
}
