package org.ixretia.security.perm;

/**
 * Reading (1) and setting (2) the security mechanisms (providers, identities, authorization) of an endpoint.
 */
public class WSSecurityMechsPermission extends WASPPermission {

    private static final String[] ACTIONS = {"read", "write"};

    public WSSecurityMechsPermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public WSSecurityMechsPermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
