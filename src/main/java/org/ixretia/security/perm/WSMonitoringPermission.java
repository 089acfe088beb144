package org.ixretia.security.perm;

/**
 * Monitoring of an endpoint: switching it on (1) and off (2), reading (4) and resetting (8) what it gathered.
 */
public class WSMonitoringPermission extends WASPPermission {

    private static final String[] ACTIONS = {"start", "stop", "read", "reset"};

    public WSMonitoringPermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public WSMonitoringPermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
