package org.ixretia.security.perm;

/**
 * Reading (1) and changing (2) the user store (name "userstore") or the key store ("keystore").
 */
public class PStorePermission extends WASPPermission {

    private static final String[] ACTIONS = {"get", "modify"};

    public PStorePermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public PStorePermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
