/*
 * Administers the server's security data as a service: it reads and edits the updateable access
 * policy (principal permissions, roles and per-operation invoke lists), the user store with its
 * properties, and the key store. Guarded operations find out who is calling from the subject in
 * Current's received credentials. They let the call through when the caller acts on itself, may
 * delegate the permission, or owns deployments; otherwise they demand the matching admin
 * permission from WASPAccessController, which throws when access is denied. The policy is fetched
 * once and cached in a field, and writing methods call refresh on it after their changes. User
 * properties travel as byte arrays, turned to and from store objects by the store's per-key
 * serializers in arrayToMap and mapToArray.
 */
package com.ixretia.wasp.admin.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.utils.WsdlHelper;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Key;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.garnetor.security.Credentials;
import org.garnetor.security.WASPPrincipal;
import org.garnetor.security.pstore.AliasEntry;
import org.garnetor.security.pstore.BadPasswordException;
import org.garnetor.security.pstore.KeyEntry;
import org.garnetor.security.pstore.KeyStore;
import org.garnetor.security.pstore.KeyStoreException;
import org.garnetor.security.pstore.KeyStoreSource;
import org.garnetor.security.pstore.PStore;
import org.garnetor.security.pstore.PropertySerializer;
import org.garnetor.security.pstore.UserEntry;
import org.garnetor.security.pstore.UserIterator;
import org.garnetor.security.pstore.UserStore;
import org.garnetor.security.pstore.UserStoreException;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.PStorePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
import org.ixretia.security.perm.WASPRole;
import org.ixretia.security.perm.WASPUndeployPermission;
import org.ixretia.security.perm.WSBManagePermission;
import org.ixretia.security.perm.WSConfigPermission;
import org.ixretia.security.perm.WSInvokePermission;
import org.ixretia.security.perm.WSManageACLPermission;
import org.ixretia.security.perm.WSManagePermission;
import org.ixretia.security.perm.WSMonitoringPermission;
import org.ixretia.security.perm.WSSecurityMechsPermission;
import org.ixretia.security.perm.WSStatePermission;
import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.security.policy.WASPAccessController;
import org.ixretia.wasp.admin.security.PermissionHelper;

public final class SecureServiceImpl implements SecureService, Initializable {
	private static final Category cat = Category.getCategory("com.ixretia.wasp.admin.security.SecureServiceImpl");

	/**
	 * Admin permissions needed when the caller has no narrower right: the userstore and keystore
	 * pairs guard the user and key store methods, the perm pair guards reads and writes of
	 * principal permissions, and the role pair guards role operations.
	 */
	private static final PStorePermission US_GET_PERM = new PStorePermission("userstore", 1);
	private static final PStorePermission US_MODIFY_PERM = new PStorePermission("userstore", 2);

	private static final PStorePermission KS_GET_PERM = new PStorePermission("keystore", 1);
	private static final PStorePermission KS_MODIFY_PERM = new PStorePermission("keystore", 2);
	
	private static final ACLPermission PERM_GET_PERM = new ACLPermission("perm", 1);
	private static final ACLPermission PERM_MODIFY_PERM = new ACLPermission("perm", 2);
	private static final ACLPermission ROLE_GET_PERM = new ACLPermission("role", 1);
	private static final ACLPermission ROLE_MODIFY_PERM = new ACLPermission("role", 2);
	/**
	 * Holding this permission, or any delegate permission, marks a caller as an owner in
	 * checkOwnership, which lets it list principal entries and user ids without PERM_GET_PERM or
	 * US_GET_PERM.
	 */
	private static final WASPDeployPermission DEPLOY_PERM = new WASPDeployPermission();
	
	/**
	 * Cached policy, filled on first use by getUpdateablePolicy and shared by all calls on this
	 * instance; it is never cleared, only refreshed.
	 */
	private UpdateablePolicy policy;
	
	/**
	 * Both lifecycle hooks do nothing; the policy and the stores are looked up lazily when an
	 * operation first needs them.
	 */
	public void init(WebServiceContext serviceContext) {
	}

	public void destroy() {
	}

	/**
	 * WASPAccessController signals denial by throwing a SecurityException, so the code after a
	 * check runs only when access is granted; getUserIds catches it to fall back to the caller's
	 * own ids.
	 */
	private void checkAccess(Permission perm) {
		WASPAccessController.checkPermission(perm);
	}

	/**
	 * Looks the policy up on the first call and returns that same instance afterwards.
	 */
	private UpdateablePolicy getUpdateablePolicy() {
		if (policy == null) {
			policy = UpdateablePolicy.getUpdateablePolicy();
		}
		return policy;
	}
	
	/**
	 * Called after each write so the policy picks up the change; read-only methods skip it.
	 */
	private void releaseUpdateablePolicy(UpdateablePolicy policy) {
		policy.refresh();
	}


    /**
     * Maps the permission to its delegate counterpart with the same name and reports whether any
     * caller principal holds that counterpart for the code source. Package permissions (get,
     * undeploy) need DelegatePackagePermission; instance-level ones (manage, state, config) need
     * DelegateServiceInstancePermission; endpoint ones (binding manage, monitoring, security
     * mechs) need DelegateServiceEndpointPermission; invoke and ACL permissions need
     * WSManageACLPermission. For example, a WSStatePermission named x passes only if some
     * principal's permissions imply DelegateServiceInstancePermission(x).
     */
    private boolean canDelegatePermission(UpdateablePolicy policy, CodeSource cSource, Principal princs[], Permission perm) {
        Permission delegatePerm = null;
        if ((perm instanceof WASPGetPermission) || (perm instanceof WASPUndeployPermission) || (perm instanceof DelegatePackagePermission)) {
            delegatePerm = new DelegatePackagePermission(perm.getName());
        } else if ((perm instanceof WSManagePermission) || (perm instanceof WSStatePermission) || (perm instanceof WSConfigPermission) || (perm instanceof DelegateServiceInstancePermission)) {
            delegatePerm = new DelegateServiceInstancePermission(perm.getName());
        } else if ((perm instanceof WSBManagePermission) || (perm instanceof WSMonitoringPermission) || (perm instanceof WSSecurityMechsPermission) || (perm instanceof DelegateServiceEndpointPermission)) {
            delegatePerm = new DelegateServiceEndpointPermission(perm.getName());
        } else if ((perm instanceof WSInvokePermission) || (perm instanceof WSManageACLPermission)) {
            delegatePerm = new WSManageACLPermission(perm.getName());
        }
        // permissions without a delegate counterpart can never be delegated
        if (delegatePerm == null) {
            return false;
        }
        // Once a principal qualifies, the || short-circuits and later principals are not queried;
        // an empty caller array yields false.
        boolean retval = false;
        for (int i = 0; i < princs.length; i++) {
            retval = retval || policy.getPrincipalPermissions(cSource, princs[i]).implies(delegatePerm);
        }
        return retval;
    }

    /**
     * Copies the caller subject's principals into an array: the first pass counts them to size it,
     * the second fills it. With no credentials or no subject the result is an empty array, never
     * null, so loops over it simply do nothing.
     */
    private Principal[] getCaller() {
        Principal retval[] = null;
        Current cur = Current.getInstance();
		Subject subj = null;
		ReceivedCredentials creds = cur.getReceivedCredentials();
        if (creds != null) {
			subj = ((Credentials)(creds)).getSubject();
        }
		if (subj != null) {
			Iterator it = subj.getPrincipals().iterator();
			int sz = 0;
			while (it.hasNext()) {
				sz++;
                it.next();
            }
            retval = new Principal[sz];
            it = subj.getPrincipals().iterator();
            sz = 0;
			while (it.hasNext()) {
                retval[sz++] = (Principal)it.next();
			}
		}
		return (retval != null) ? retval  : new Principal[0];
    }
    
    
	/**
	 * A null principal is tested as a nameless caller principal through the string overload.
	 */
	private boolean calledBy(WrappedPrincipal principal) {
		if (principal != null) {
			return calledBy(principal.getName());
		}
		return calledBy((String) null);
	}
	

	/**
	 * True when the caller's subject has a principal named userId. A null userId matches a null
	 * principal or one with a null name, and also matches when there is no subject at all; in that
	 * case a non-null userId never matches.
	 */
	private boolean calledBy(String userId) {
		Current cur = Current.getInstance();
		Subject subj = null;
		ReceivedCredentials creds = cur.getReceivedCredentials();
		if (creds != null) {
			subj = ((Credentials)(creds)).getSubject();
		}
		if (subj != null) {
			Iterator iter = subj.getPrincipals().iterator();
			while (iter.hasNext()) {
				Principal princ = (Principal)iter.next();
				if (userId == null) {
					if (princ == null || princ.getName() == null) {
						return true;
					}
				} else if (princ != null && princ.getName() != null 
						 && princ.getName().equals(userId)) {
					return true;
				}
			}
			return false;
		}
		return userId == null;
	}
	

	/**
	 * Treats the caller as an owner when any of its principals, queried with no code source and
	 * the role flag true, implies the deploy permission or holds a DelegatePermission of any kind;
	 * the first such principal ends the search.
	 */
	private boolean checkOwnership(UpdateablePolicy policy, Principal princs[]) {
		Permission perm = null;
		for (int i = 0; i < princs.length; i++) {
			PermissionCollection collection = policy.getPrincipalPermissions(null, princs [i], true);
			if (collection.implies(DEPLOY_PERM)) return true;
			for (Enumeration items = collection.elements(); items.hasMoreElements();) 
			{
				perm = (Permission) items.nextElement();
				if (perm instanceof DelegatePermission)
					return true;
			}
		}
		return false;
	}

	/**
	 * deleteUser uses the same updatable test to decide whether to clean up the policy.
	 */
	public boolean isUpdatable() {
		UpdateablePolicy policy = getUpdateablePolicy();
		return policy.isUpdatable();
	}

    /**
     * Checks the whole batch: if even one permission lacks a delegate right held by the caller,
     * PERM_MODIFY_PERM is required for all of them. The caller's principals are read again for
     * each permission.
     */
    public void addPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, WrappedPermissionCollection permissions) throws AccessControlException {
		final UpdateablePolicy policy = getUpdateablePolicy();
		final PermissionCollection collection = permissions.toPermissionCollection();
		final Principal princ = principal.toPrincipal();
		final CodeSource cs = (cSource == null ? null : cSource.toCodeSource());
		boolean canDelegatePerms = true;
		Enumeration enumeration = collection.elements();
		while (enumeration.hasMoreElements()) {
			Permission perm = (Permission) enumeration.nextElement();
			if (!canDelegatePermission(policy, cs, getCaller(), perm)) {
				canDelegatePerms = false;
				break;
			}
		}
		if (!canDelegatePerms) checkAccess(PERM_MODIFY_PERM);
        
		policy.addPermisions(cs, princ, collection);
		releaseUpdateablePolicy(policy);
	}

    /**
     * Same rule as addPermissions for a single permission; the boolean result is whatever the
     * policy's add returns.
     */
    public boolean addPermission(WrappedCodeSource cSource, WrappedPrincipal principal , WrappedPermission permission) throws AccessControlException {
		final UpdateablePolicy policy = getUpdateablePolicy();
		final Permission perm = permission.toPermission();
		final Principal princ = principal.toPrincipal();
		final CodeSource cs = (cSource == null ? null : cSource.toCodeSource());
        Principal caller[] = getCaller();
        boolean canDelagate = canDelegatePermission(policy, cs, caller, perm);
        if (!canDelagate) checkAccess(PERM_MODIFY_PERM);
        boolean result = policy.addPermision(cs, princ, perm);
		releaseUpdateablePolicy(policy);
		return result;
	}


	/**
	 * Removal is also allowed without PERM_MODIFY_PERM when the target principal is the caller
	 * itself, so a user can drop its own grants.
	 */
	public boolean removePermission(WrappedCodeSource cSource, WrappedPrincipal principal ,WrappedPermission permission) throws AccessControlException {
		final UpdateablePolicy policy = getUpdateablePolicy();
		final Permission perm = permission.toPermission();
		final Principal princ = principal.toPrincipal();
		final CodeSource cs = (cSource == null ? null : cSource.toCodeSource());
        if (!canDelegatePermission(policy, cs, getCaller(), perm)) {
            if (!calledBy(principal))
                checkAccess(PERM_MODIFY_PERM);
        }
        boolean result = policy.removePermission(cs, princ, perm);
		releaseUpdateablePolicy(policy);
		return result;
	}
	
	/**
	 * Callers may read their own permissions without PERM_GET_PERM; roleInheritted is passed
	 * through to the policy unchanged.
	 */
	public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal, boolean roleInheritted) throws AccessControlException {
		if (!calledBy(principal)) checkAccess(PERM_GET_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		final PermissionCollection result = policy.getPrincipalPermissions( (cSource == null ? null : cSource.toCodeSource()), principal.toPrincipal(), roleInheritted);
		return new WrappedPermissionCollection(result);
	}

	public WrappedPermissionCollection getPrincipalPermissions(WrappedCodeSource cSource, WrappedPrincipal principal) throws AccessControlException {
		if (!calledBy(principal)) checkAccess(PERM_GET_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		final PermissionCollection result = policy.getPrincipalPermissions((cSource == null ? null : cSource.toCodeSource()), principal.toPrincipal());
		return new WrappedPermissionCollection(result);
	}

	/**
	 * Lists every principal entry in the policy, wrapped for transport; callers that
	 * checkOwnership counts as owners skip the PERM_GET_PERM check.
	 */
	public LinkedList getPrincipalEntries() throws AccessControlException {
		final UpdateablePolicy policy = getUpdateablePolicy();
		Principal[] itp = getCaller();
		if (!checkOwnership(policy, itp))  {
			checkAccess(PERM_GET_PERM);
		}
		final LinkedList result = new LinkedList();
		for (Iterator it = policy.getPrincipalEntries(); it.hasNext();) {
			result.add(new WrappedPrincipal((Principal) it.next()));
		}
        cat.debug("getPrincipalEntries result:" + result);
		return result;
	}

	/**
	 * Same access rule, but only the entries the policy returns for the given permission.
	 */
	public LinkedList getPrincipalEntries(WrappedPermission perm) throws AccessControlException  {
		final UpdateablePolicy policy = getUpdateablePolicy();
		Principal[] itp = getCaller();
		if (!checkOwnership(policy, itp))  {
			checkAccess(PERM_GET_PERM);
		}
		final LinkedList result = new LinkedList();
		for (Iterator it = policy.getPrincipalEntries(perm.toPermission()); it.hasNext();) {
			result.add(new WrappedPrincipal((Principal) it.next()));
		}
		return result;
	}

	/**
	 * Narrows the policy's entries for the permission to principals that hold an equal permission
	 * among their own grants, fetched with the role flag false as in deleteUser. The match uses
	 * equals, not implies, so a principal whose grant only implies the given permission is left
	 * out.
	 */
	public Set getPrincipalsGrantedWithPermission(WrappedPermission perm) throws AccessControlException {

		final UpdateablePolicy policy = getUpdateablePolicy();
		Principal[] itp = getCaller();
		if (!checkOwnership(policy, itp))  {
			checkAccess(PERM_GET_PERM);
		}
		final HashSet result = new HashSet();

		final Permission specifiedPerm = perm.toPermission();
		for (Iterator it = policy.getPrincipalEntries(specifiedPerm); it.hasNext();) {
			Principal principal = (Principal) it.next();
			final PermissionCollection princPerms = policy.getPrincipalPermissions(null, principal, false);
			for (Enumeration enumeration = princPerms.elements(); enumeration.hasMoreElements();) {
				Permission princPerm = (Permission) enumeration.nextElement();
				if (princPerm.equals(specifiedPerm)) {
					result.add(new WrappedPrincipal(principal));
					break;
				}
			}
		}

		return result;
    }

	public boolean isRoleManager() {
		final UpdateablePolicy policy = getUpdateablePolicy();
		return policy.isRoleManager();
	}

	/**
	 * Role reads need ROLE_GET_PERM; there is no self or owner exception here.
	 */
	public LinkedList getRoleNames() {
		checkAccess(ROLE_GET_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		final LinkedList result = new LinkedList();
		for (Iterator it = policy.getRoleNames(); it.hasNext();) {
			result.add(it.next());
		}
		return result;
	}

	public WrappedPermissionCollection getRolePermissions(String roleName) {
		checkAccess(ROLE_GET_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		final PermissionCollection result = policy.getRolePermissions(roleName);
		return new WrappedPermissionCollection(result);
	}

	/**
	 * A null wrapper passes a null permission to the policy; each role write is followed by a
	 * refresh.
	 */
	public boolean addPermissionToRole(String roleName, WrappedPermission permission) {
		checkAccess(ROLE_MODIFY_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		Permission perm = null;
		if (permission != null) {
			perm = permission.toPermission();
		}
		boolean result = policy.addPermissionToRole(roleName, perm);
		releaseUpdateablePolicy(policy);
		return result;
	}

	/**
	 * A role is granted as a WASPRole permission on the principal, so it is stored like any other
	 * principal permission.
	 */
	public boolean assignRole(WrappedCodeSource cSource, WrappedPrincipal principal, String roleName) {
		checkAccess(ROLE_MODIFY_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		boolean result = policy.addPermision((cSource == null ? null : cSource.toCodeSource()), principal.toPrincipal(), new WASPRole(roleName));
		releaseUpdateablePolicy(policy);
		return result;
	}

	public boolean removePermissionFromRole(String roleName, WrappedPermission permission) {
		checkAccess(ROLE_MODIFY_PERM);
		final UpdateablePolicy policy = getUpdateablePolicy();
		Permission perm = null;
		if (permission != null) {
			perm = permission.toPermission();
		}
		boolean result = policy.removePermissionFromRole(roleName, perm);
		releaseUpdateablePolicy(policy);
		return result;
	}

	// User Store operations
	public HashSet getUsers(HashSet supported) {
		checkAccess(US_MODIFY_PERM);
		final HashSet result = new HashSet();
		// Each entry's properties are encoded by mapToArray; names the caller did not list in
		// supported are logged and their slots left null.
		final UserIterator iterator = getUserStore().getUsers();
		while (iterator.hasNext()) {
			final UserEntry entry = iterator.next();
			final UserProperty[] properties = mapToArray(getUserStore(), entry.getProperties(), supported);
			result.add(new RawUserEntry(entry.getUserId(), properties));
		}
		return result;
	}

	public HashSet getUsers(UserProperty[] filter) {
		checkAccess(US_MODIFY_PERM);

		HashSet result = new HashSet();
		UserStore userStore = getUserStore();
		HashSet unSup = new HashSet();
		// Filter properties the store has no serializer for are collected in unSup and left out of
		// the filter map, so they are only logged and not applied.
		UserIterator iterator = userStore.getUsers(arrayToMap(userStore, filter, unSup));
		if (unSup != null && unSup.size() > 0) {
			cat.warn("Unsupported properties:" + unSup);
		}
		while (iterator.hasNext()) {
			final UserEntry entry = iterator.next();
			// A null supported set returns every property of each matching user.
			final UserProperty[] properties = mapToArray(getUserStore(), entry.getProperties(), null);
			result.add(new RawUserEntry(entry.getUserId(), properties));
		}
		return result;
	}
	
	/**
	 * Owners and holders of US_GET_PERM get all user ids. Other callers get only the names of
	 * their own WASPPrincipal principals that the store knows about; if there are none, the
	 * original denial is rethrown.
	 */
	public String[] getUserIds() {
		final UpdateablePolicy policy = getUpdateablePolicy();
		Principal itp[] = getCaller();
		SecurityException se = null;
		if (!checkOwnership(policy, itp))  {
			try {
				checkAccess(US_GET_PERM);
			} catch (SecurityException e) {
				se = e;
			}
		}
		if (se == null) {
			return getUserStore().getUserIds();			
		} else {
			String[] retVal = filterToInvokerNames(getUserStore());
			if (retVal == null) throw se;
			return retVal;
		}
	}
	
	/**
	 * Collects the caller's principal names that exist in the store, skipping principals that are
	 * not WASPPrincipal, names with no or empty properties, and lookups that throw. Returns null
	 * rather than an empty array when nothing qualifies, which getUserIds takes as a denial.
	 */
	private String[] filterToInvokerNames(UserStore userStore) {
		Current cur = Current.getInstance();
		Subject subj = null;
		ReceivedCredentials creds = cur.getReceivedCredentials();
		if (creds != null) {
			subj = ((Credentials)(creds)).getSubject();
		}
		if (subj != null) {
			String[] princNames = new String[1];
			int princNamesLength = 0;
			Iterator iter = subj.getPrincipals().iterator();
			while (iter.hasNext()) {
				Principal princ = (Principal)iter.next();
				if (princ instanceof WASPPrincipal) {
					String userId = princ.getName();
					try {
						Map props = userStore.getUserProperties(userId);
						if (props == null || props.isEmpty()) {
							// is not in a user store!
							continue;
						}
					} catch (Exception e) {
						cat.debug("unable user attributes from user store, userId: " + userId, e);
						continue;
					}
						
						
					// Grows by doubling from one slot: with three matching principals the capacity
					// goes 1, 2, 4, and the result is then trimmed to 3.
					if (princNames.length == princNamesLength) {
						String[] newPrincNames = new String[princNamesLength*2];
						System.arraycopy(princNames, 0, newPrincNames, 0, princNamesLength);
						princNames = newPrincNames;
					}
					princNames [princNamesLength] = userId;
					princNamesLength ++;
				}
			}
			if (princNamesLength == 0) return null;
			else if (princNames.length != princNamesLength) {
				String[] newPrincNames = new String[princNamesLength];
				System.arraycopy(princNames, 0, newPrincNames, 0, princNamesLength);
				return newPrincNames;
			}
			return princNames;
		}
		return null;
	}

	/**
	 * Goes through setUserProperties with no properties, so the same self-or-US_MODIFY_PERM check
	 * applies and the store receives an empty map.
	 */
	public void addUser(String userId) throws UserStoreException {
		setUserProperties(userId, null);
	}

	/**
	 * The user is removed from the store first. Then, only if the policy is updatable, each
	 * permission held by a WASPPrincipal of that name, queried with no code source and the role
	 * flag false, is removed and the policy refreshed; with a read-only policy the method returns
	 * before any refresh.
	 */
	public void deleteUser(String userId) throws UserStoreException {
		checkAccess(US_MODIFY_PERM);
		getUserStore().deleteUser(userId);
		UpdateablePolicy policy = getUpdateablePolicy();
		if (!policy.isUpdatable())
			return;
		Permission permission;
		WASPPrincipal principal = new WASPPrincipal(userId);
		PermissionCollection collection = policy.getPrincipalPermissions(
			null, principal, false);
		for (Enumeration enumeration = collection.elements();
			 enumeration.hasMoreElements();) {
			permission = (Permission) enumeration.nextElement();
			policy.removePermission(
				null, principal, permission);
		}
	    releaseUpdateablePolicy(policy);
	}

	
	/**
	 * Users may read their own properties; reading anyone else's needs US_MODIFY_PERM.
	 */
	public UserProperty[] getUserProperties(String userId, HashSet supported) throws UserStoreException {
		if (!calledBy(userId)) {
			checkAccess(US_MODIFY_PERM);
		}
		final UserStore userStore = getUserStore();
		final UserProperty[] result = mapToArray(userStore, userStore.getUserProperties(userId), supported);
		return result;
	}

	public byte[] getUserProperty(String userId, String key, HashSet supported) throws UserStoreException {
		if (!calledBy(userId)) {
			checkAccess(US_MODIFY_PERM);
		}
		final UserStore userStore = getUserStore();
		// An absent value comes back as null; a present one is encoded by the serializer the store
		// registers for that key.
		final Object oValue = userStore.getUserProperty(userId, key);
		byte[] value = null;
		if (oValue != null) {
			final PropertySerializer ser = userStore.getPropertySerializer(key);
			value = ser.encode(oValue);
		}
		return value;	
	}
	
	/**
	 * Unsupported property names are returned to the caller. When some were rejected and nothing
	 * supported remains, the store is left untouched; an empty or null array with nothing rejected
	 * still reaches the store as an empty map.
	 */
	public HashSet setUserProperties(String userId, UserProperty[] properties) throws UserStoreException {
		if (!calledBy(userId)) {
			checkAccess(US_MODIFY_PERM);
		}
		final UserStore userStore = getUserStore();
		final HashSet unsupported = new HashSet();
		final HashMap map = arrayToMap(userStore, properties, unsupported);
		if (map.isEmpty() && unsupported.size() > 0) {
			return unsupported;
		}
		userStore.setUserProperties(userId, map);
		return unsupported;
	}

	public boolean setUserProperty(String userId, String key, byte[] value) throws UserStoreException {
		if (!calledBy(userId)) {
			checkAccess(US_MODIFY_PERM);
		}
		final UserStore userStore = getUserStore();
		// A key without a serializer is reported as false instead of throwing; a null value is
		// stored as null without decoding.
		final PropertySerializer ser = userStore.getPropertySerializer(key);
		if (ser == null) {
			// property key is not supported by user store! 
			return false;
		}
		Object oValue;
		if (value != null) {
			oValue = ser.decode(value);
		} else {
			oValue = null;
		}
		userStore.setUserProperty(userId, key, oValue);
		return true;
	}

	public void removeUserProperty(String userId, String key) throws UserStoreException {
		if (!calledBy(userId)) {
			checkAccess(US_MODIFY_PERM);
		}
		getUserStore().removeUserProperty(userId, key);
	}

	/**
	 * Needs no permission; it copies the store's attribute iterator into a set.
	 */
	public HashSet getSupportedAttributes() {
		final Iterator iterator = getUserStore().getSupportedAttributes();
		final HashSet result = new HashSet();
		while (iterator.hasNext()) {
			result.add(iterator.next());
		}
		return result;
	}

	/**
	 * Users may test themselves; others need US_GET_PERM. Filter properties the store cannot
	 * decode are dropped from the filter and logged.
	 */
	public boolean hasUser(String userId, UserProperty[] filter) {
		if (!calledBy(userId)) {
			checkAccess(US_GET_PERM);
		}
		UserStore userStore = getUserStore();
		HashSet unSup = new HashSet();
		final boolean result = userStore.hasUser(userId, arrayToMap(userStore, filter, unSup));
		if (unSup != null && unSup.size() > 0) {
			cat.warn("Unsupported properties: " + unSup);
		}
		return result;
	}

	/**
	 * Opens the store through PStore with a null argument; a BadPasswordException is logged and
	 * rethrown unchecked, so callers face no checked exception.
	 */
	protected static UserStore getUserStore() {
		try {
			return PStore.getInstance(null).getUserStore();
		} catch (BadPasswordException e) {
			cat.error("Unable to get user store instance:", e);
			throw new RuntimeWrappedException("Unable to get user store instance:", e);
		}
	}

	/**
	 * Key store methods have no self or owner rule: each demands KS_GET_PERM or KS_MODIFY_PERM and
	 * then forwards to the store.
	 */
	public boolean containsAlias(String alias) {
		checkAccess(KS_GET_PERM);
		return getKeyStore().containsAlias(alias);
	}

	public String getAlias(Certificate cert) {
		checkAccess(KS_MODIFY_PERM);
		return getKeyStore().getAlias(cert);
	}

	public String[] getAliases() {
		checkAccess(KS_GET_PERM);
		return getKeyStore().getAliases();
	}
	
	public AliasEntry[] getAliasEntries() {
		checkAccess(KS_MODIFY_PERM);
		return getKeyStore().getAliasEntries();
	}

	public void deleteEntry(String alias) throws KeyStoreException {
		checkAccess(KS_MODIFY_PERM);
		getKeyStore().deleteEntry(alias);
	}

	public Key getKey(String alias, String password) throws KeyStoreException, BadPasswordException {
		checkAccess(KS_GET_PERM);
		return getKeyStore().getKey(alias, password);
	}

	public boolean isKeyEntry(String alias) {
		checkAccess(KS_GET_PERM);
		return getKeyStore().isKeyEntry(alias);
	}

	public void setCertificateEntry(String alias, Certificate[] chain) throws BadPasswordException, KeyStoreException {
		checkAccess(KS_MODIFY_PERM);
		getKeyStore().setCertificateEntry(alias, chain);
	}

	public void setKeyEntry(String alias, String password, Key key, Certificate[] chain) throws BadPasswordException, KeyStoreException {
		checkAccess(KS_MODIFY_PERM);
		getKeyStore().setKeyEntry(alias, password, key, chain);
	}
	
	public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
		checkAccess(KS_GET_PERM);
		return getKeyStore().getCertificateChain(alias);
	}

	/**
	 * Same lookup and error handling as getUserStore, but for the key store and as an instance
	 * method.
	 */
	protected KeyStore getKeyStore() {
		try {
			return PStore.getInstance(null).getKeyStore();
		} catch (BadPasswordException e) {
			cat.error("Unable to get key store instance:", e);
			throw new RuntimeWrappedException("Unable to get key store instance:", e);
		}
	}

	/**
	 * Decodes wire properties into store objects keyed by name. A null array gives an empty map, a
	 * null value becomes a null map entry, and names with no serializer go into unsupported when
	 * that set is given. For example, a filter with one known and one unknown name yields a
	 * one-entry map and a one-name set.
	 */
	protected static HashMap arrayToMap(UserStore ustore, UserProperty[] array, HashSet unsupported) {
		if (array == null) return new HashMap();
		HashMap result = new HashMap();
		for (int i = 0; i < array.length; i++) {
			final String name = array[i].getPropertyName();
			final PropertySerializer ser = ustore.getPropertySerializer(name);
			if (ser == null && unsupported != null) {
				// tested property is not supported by user store! 
				unsupported.add(name);
			} else {
				Object oValue;
				if (array[i].getPropertyValue() != null) {
					oValue = ser.decode(array[i].getPropertyValue());
				} else {
					oValue = null;
				}
				result.put(name, oValue);
			}
		}

		return result;
	}
	

	/**
	 * Encodes a store property map into an array of the same size, following the map's entry
	 * order. A name the store has no serializer for is treated as an internal error and throws.
	 * When supported is given, names not in it are logged and their slot stays null, so callers
	 * may see null elements; a null supported keeps every property.
	 */
	protected static UserProperty[] mapToArray(UserStore ustore, Map map, HashSet supported) {
		if (map == null) {
			return new UserProperty[0];
		}
		final Iterator iterator = map.entrySet().iterator();
		final UserProperty[] result = new UserProperty[map.size()];
		for (int i = 0; i < result.length; i++) {
			final Map.Entry entry = (Map.Entry) iterator.next();
			final String propertyName = (String) entry.getKey();
			final UserProperty prop = new UserProperty();
			final PropertySerializer ser = ustore.getPropertySerializer(propertyName);
			if (ser == null) {
				throw new RuntimeException("Internal: no serializer: " + propertyName);
			}
			if (supported != null && !supported.contains(propertyName)) {
				cat.warn("Caller does not support property type: " + propertyName);
			} else {
				prop.setPropertyName(propertyName);
					
				Object value = entry.getValue();
				if (value != null) {
					prop.setPropertyValue(ser.encode(value));
				} else {
					prop.setPropertyValue(null);
				}
				result[i] = prop;
			}
		}
		return result;
	}

	/**
	 * Raw key entry access needs KS_MODIFY_PERM, like the other key store writes.
	 */
	public KeyEntry getKeyEntry(String alias)
		throws KeyStoreException
	{
		checkAccess(KS_MODIFY_PERM);
		return getKeyStore().getKeyEntry(alias);
		}

	/**
	 * Passes the already encoded key, with its algorithm, format and salt bytes, to the store
	 * without decoding them here.
	 */
	public void setKeyEntry(String alias, byte[] encKey, byte[] keyAlg, byte[] keyFormat, byte[] salt, Certificate[] chain)
		throws KeyStoreException, BadPasswordException
	{
		checkAccess(KS_MODIFY_PERM);
		getKeyStore().setKeyEntry(alias, encKey, keyAlg, keyFormat, salt, chain);

	}

    /**
     * Always throws, so the key store source cannot be changed through this service.
     */
    public void setKeyStoreSoure(KeyStoreSource source) {
        throw new RuntimeException("Unsupported!");
    }


    /**
     * For each operation the WSDL declares, builds the set of principal names granted
     * WSInvokePermission on this binding and that operation's id. The keys are ids from
     * PermissionHelper.getMethodId over the operation's namespace and local name, and entries
     * without a principal add a null name. The caller needs WSManageACLPermission for the binding.
     */
    public Map getPrincipalNames(String serviceBindingId, String wsdlUrl, String serviceAddress) throws AccessControlException {
        checkAccess(new WSManageACLPermission(serviceBindingId));

        QName list[] = WsdlHelper.getWsdlOperations(serviceAddress, wsdlUrl);

        Map result = new HashMap();
        UpdateablePolicy policy = getUpdateablePolicy();
        for (int j = 0; j < list.length; j++) {
            String op = PermissionHelper.getMethodId(list[j].getNamespaceURI(), list[j].getLocalPart());
            PrincipalEntries it = policy.getPrincipalEntries(new WSInvokePermission(serviceBindingId, op));
            HashSet principalNames = new HashSet();
            while (it.hasNext()) {
                Principal princ = it.getPrincipal();
                if (princ != null)
                    principalNames.add(princ.getName());
                else
                    principalNames.add(null);
            }
            result.put(op, principalNames);    
        }
        return result;
    }

    /**
     * Applies ADD or REMOVE operations from a map of method id to a Set of Operation objects,
     * granting or revoking WSInvokePermission on the binding for a WASPPrincipal with the given
     * name. A failed operation does not stop the rest; it is recorded under its method, so only
     * the last failure per method is returned. An unknown action throws before the final refresh.
     */
    public Map setPrincipalNames(String serviceBindingId, Map map) throws AccessControlException {
        checkAccess(new WSManageACLPermission(serviceBindingId));

        UpdateablePolicy policy = getUpdateablePolicy();
        Iterator it = map.entrySet().iterator();
        Map result = new HashMap();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String method = (String)entry.getKey();
            Iterator opIt = ((Set)entry.getValue()).iterator();
            while (opIt.hasNext()) {
                Operation operation = (Operation)opIt.next();
                switch (operation.action) {
                    case Operation.ADD :
                        try {
                            policy.addPermision(null, new WASPPrincipal(operation.principalName), new  WSInvokePermission(serviceBindingId, new String[] {method}));
                        } catch(Exception e) {
                            result.put(method, operation);
                        }
                        break;
                    case Operation.REMOVE :
                        try {
                            policy.removePermission(null, new WASPPrincipal(operation.principalName), new  WSInvokePermission(serviceBindingId, new String[] {method}));
                        } catch(Exception e) {
                            result.put(method, operation);
                        }
                        break;
                    default :
                        throw new RuntimeException("Unknown operation");
                }   
            }
        }
		releaseUpdateablePolicy(policy);
        return result;
    }

}
