/*
 * Adapts a PolicyManagement object to the UpdateablePolicy interface by forwarding each policy
 * query or update to it. Every forwarded call is wrapped the same way. If the first attempt throws
 * ContextExpiredException, it is logged as a warning and the identical call is made exactly once
 * more, outside the try, so a second expiry reaches the caller. The superclass gets an empty map,
 * so no permissions are held locally. refresh therefore has nothing to reload, and subject-based
 * permission lookup is rejected outright.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.HashMap;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.garnetor.security.ContextExpiredException;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.PolicyManagement;

public   class PolicyManagementProxy extends UpdateablePolicy {

	private static final Category cat = Category
			.getCategory(PolicyManagementProxy.class.getName());

	/**
	 * The remote policy that every method delegates to; it is assigned in the constructor and not
	 * reassigned anywhere in this class.
	 */
	private PolicyManagement policy;

	public PolicyManagementProxy(PolicyManagement soapProxy) {
		// the local policy map stays empty, all calls go to the remote policy
		super(new HashMap());
		// There is no null check, so a null argument shows up only as a NullPointerException on
		// the first forwarded call.
		policy=soapProxy;
	}

	public boolean isUpdatable() {
		boolean result;
		// Only one retry is made. The catch block calls the same method again without its own
		// handler, so an expiry on the retry propagates unchanged instead of looping.
		try {
			result = policy.isUpdatable();
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.isUpdatable();
		}
		return result;
	}

	/**
	 * Forwards to the remote addPermissions. On expiry the retry sends the whole collection again,
	 * not just the part that might not have been applied.
	 */
	public void addPermisions(CodeSource cs, Principal principal,
			PermissionCollection collection) throws AccessControlException {
		try {
			policy.addPermissions(cs, principal, collection);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			policy.addPermissions(cs, principal, collection);
		}
	}

	/**
	 * The remote boolean result is returned unchanged; this class adds no meaning of its own to
	 * true or false.
	 */
	public boolean addPermision(CodeSource cs, Principal principal,
			Permission permission) throws AccessControlException {
		boolean result;
		try {
			result = policy.addPermission(cs, principal, permission);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.addPermission(cs, principal, permission);
		}
		return result;
	}

	public boolean removePermission(CodeSource cs, Principal principal,
			Permission permission) throws AccessControlException {
		boolean result;
		try {
			result = policy.removePermission(cs, principal, permission);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.removePermission(cs, principal, permission);
		}
		return result;
	}

	public PermissionCollection getPrincipalPermissions(CodeSource cs,
			Principal principal) throws AccessControlException {
		PermissionCollection result;
		try {
			result = policy.getPrincipalPermissions(cs, principal);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getPrincipalPermissions(cs, principal);
		}
		return result;
	}

	/**
	 * The roleInheritted flag is passed through unchanged; how it affects the result is decided by
	 * the remote policy.
	 */
	public PermissionCollection getPrincipalPermissions(CodeSource cs,
			Principal principal, boolean roleInheritted)
			throws AccessControlException {
		PermissionCollection result;
		try {
			result = policy.getPrincipalPermissions(cs, principal,
					roleInheritted);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getPrincipalPermissions(cs, principal,
					roleInheritted);
		}
		return result;
	}

	/**
	 * The returned PrincipalEntries comes straight from the remote side;
	 * RecursivePermissionRemover walks it with hasNext and next to find every principal holding
	 * the permission.
	 */
	public PrincipalEntries getPrincipalEntries(Permission perm)
			throws AccessControlException {
		PrincipalEntries result;
		try {
			result = policy.getPrincipalEntries(perm);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getPrincipalEntries(perm);
		}
		return result;
	}

	public PrincipalEntries getPrincipalEntries() throws AccessControlException {
		PrincipalEntries result;
		try {
			result = policy.getPrincipalEntries();
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getPrincipalEntries();
		}
		return result;
	}

	public boolean isRoleManager() {
		boolean result;
		try {
			result = policy.isRoleManager();
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.isRoleManager();
		}
		return result;
	}

	/**
	 * The retry only covers the call that obtains the iterator. Any failure while the caller later
	 * iterates it is not handled here.
	 */
	public Iterator getRoleNames() {
		Iterator result;
		try {
			result = policy.getRoleNames();
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getRoleNames();
		}
		return result;
	}

	public boolean addPermissionToRole(String roleName, Permission permission) {
		boolean result;
		try {
			result = policy.addPermissionToRole(roleName, permission);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.addPermissionToRole(roleName, permission);
		}
		return result;
	}

	public boolean removePermissionFromRole(String roleName,
			Permission permission) {
		boolean result;
		try {
			result = policy.removePermissionFromRole(roleName, permission);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.removePermissionFromRole(roleName, permission);
		}
		return result;
	}

	public PermissionCollection getRolePermissions(String roleName) {
		PermissionCollection result;
		try {
			result = policy.getRolePermissions(roleName);
		} catch (ContextExpiredException e) {
			PolicyManagementProxy.cat.warn("ContextExpired", e);
			result = policy.getRolePermissions(roleName);
		}
		return result;
	}

	/**
	 * Nothing is cached locally, because the constructor hands the superclass an empty map, so
	 * there is nothing to reload.
	 */
	public void refresh() {
		//does nothing
	}

	/**
	 * Checks that evaluate permissions for a Subject through this object always fail, which limits
	 * it to administering the remote policy.
	 */
	public PermissionCollection getPermissions(Subject subject, CodeSource codeSource) {
		throw new UnsupportedOperationException("This operation is not supported!");
	}

}
