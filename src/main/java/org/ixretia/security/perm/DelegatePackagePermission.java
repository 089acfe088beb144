package org.ixretia.security.perm;

/**
 * Granting the permissions on a package (its encoded name) to others.
 */
public class DelegatePackagePermission extends DelegatePermission {

    public DelegatePackagePermission(String name) {
        super(name);
    }
}
