package org.ixretia.wasp.admin;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.Iterator;

import org.ixretia.security.policy.PrincipalEntries;

/**
 * Reads and edits a security policy. Permissions are granted or revoked for a code source and
 * principal pair, and can be read with or without inherited entries. A parallel set of role
 * methods manages permissions by role name. AccessControlException is an unchecked java.security
 * exception, so callers are not forced to catch what these methods declare.
 */
public interface PolicyManagement {

    /**
     * Lets callers check whether the policy accepts edits before calling the add and remove
     * methods.
     */
    public boolean isUpdatable();

    public void addPermissions( CodeSource codeSource, Principal principal, PermissionCollection permissions ) throws AccessControlException;

    /**
     * Single add and remove return a boolean result; the bulk add at the previous method returns
     * nothing.
     */
    public boolean addPermission( CodeSource codeSource, Principal principal, Permission permission ) throws AccessControlException;

    public boolean removePermission( CodeSource codeSource, Principal principal, Permission permission ) throws AccessControlException;

    public PermissionCollection getPrincipalPermissions( CodeSource codeSource, Principal principal ) throws AccessControlException;

    /**
     * The flag chooses whether inherited permissions are included; the two-argument form leaves
     * that choice to the implementation.
     */
    public PermissionCollection getPrincipalPermissions( CodeSource codeSource, Principal principal, boolean includeInherited ) throws AccessControlException;

    /**
     * With a permission, entries are looked up for that permission; the no-argument form takes no
     * filter.
     */
    public PrincipalEntries getPrincipalEntries( Permission permission ) throws AccessControlException;

    public PrincipalEntries getPrincipalEntries() throws AccessControlException;

    /**
     * Role methods return plain results and declare no exception, unlike the principal methods.
     */
    public boolean isRoleManager();

    public Iterator getRoleNames ();

    public boolean addPermissionToRole( String roleName, Permission permission );

    public boolean removePermissionFromRole( String roleName, Permission permission );

    public PermissionCollection getRolePermissions( String roleName );

}
