package org.ixretia.security.perm;

/**
 * Granting the permissions on an endpoint (its path) to others.
 */
public class DelegateServiceEndpointPermission extends DelegatePermission {

    public DelegateServiceEndpointPermission(String name) {
        super(name);
    }
}
