package org.ixretia.security.perm;

/**
 * Reading (1) and changing (2) the access control lists: name "perm" for the permissions of principals, "role" for roles.
 */
public class ACLPermission extends WASPPermission {

    private static final String[] ACTIONS = {"get", "modify"};

    public ACLPermission(String name, int mask) {
        super(name, mask, ACTIONS);
    }

    public ACLPermission(String name, String actions) {
        super(name, actions, ACTIONS);
    }
}
