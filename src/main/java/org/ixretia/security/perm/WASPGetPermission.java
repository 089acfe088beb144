package org.ixretia.security.perm;

/**
 * Seeing a package (its encoded name) and getting its descriptor and jar.
 */
public class WASPGetPermission extends WASPPermission {

    public WASPGetPermission(String name) {
        super(name, 0, new String[0]);
    }
}
