package org.ixretia.security.perm;

/**
 * Managing a service instance (its encoded name).
 */
public class WSManagePermission extends WASPPermission {

    public WSManagePermission(String name) {
        super(name, 0, new String[0]);
    }
}
