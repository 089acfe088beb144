package org.ixretia.security.perm;

/**
 * Managing who may invoke the operations of an endpoint (its path).
 */
public class WSManageACLPermission extends WASPPermission {

    public WSManageACLPermission(String name) {
        super(name, 0, new String[0]);
    }
}
