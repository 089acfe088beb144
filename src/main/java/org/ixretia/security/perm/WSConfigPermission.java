package org.ixretia.security.perm;

/**
 * Reading (1) and writing (2) the configuration of a service instance or endpoint.
 */
public class WSConfigPermission extends WASPPermission {

    private static final String[] ACTIONS = {"read", "write"};

    public WSConfigPermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public WSConfigPermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
