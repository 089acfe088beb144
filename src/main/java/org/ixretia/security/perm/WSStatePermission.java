package org.ixretia.security.perm;

/**
 * Changing (enable 1, disable 2, start 8, stop 16) and reading (4) the state of a service instance.
 */
public class WSStatePermission extends WASPPermission {

    private static final String[] ACTIONS = {"enable", "disable", "read", "start", "stop"};

    public WSStatePermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public WSStatePermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
