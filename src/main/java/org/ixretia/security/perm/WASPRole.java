package org.ixretia.security.perm;

/**
 * Membership of a role: a principal granted WASPRole(name) has the permissions of the role of that name.
 */
public class WASPRole extends WASPPermission {

    public WASPRole(String name) {
        super(name, 0, new String[0]);
    }
}
