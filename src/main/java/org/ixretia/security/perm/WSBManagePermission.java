package org.ixretia.security.perm;

/**
 * Reading (1) and changing (2) what is installed on an endpoint (its path): interceptors, limits,
 * filters.
 */
public class WSBManagePermission extends WASPPermission {

    private static final String[] ACTIONS = {"read", "write"};

    public WSBManagePermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public WSBManagePermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }

    /**
     * All the actions.
     */
    public WSBManagePermission(String name) {
        this(name, 3);
    }
}
