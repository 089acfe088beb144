package org.ixretia.security.perm;

/**
 * Granting the permissions on a service instance (its encoded name) to others.
 */
public class DelegateServiceInstancePermission extends DelegatePermission {

    public DelegateServiceInstancePermission(String name) {
        super(name);
    }
}
