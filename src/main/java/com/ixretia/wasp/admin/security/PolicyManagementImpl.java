/*
 * Wraps an updateable policy with access checks based on the caller's subject, taken from the
 * security Current. A permission change skips the general ACL check when one of the caller's
 * principals holds the matching delegation permission. A read of one principal's permissions skips
 * it when the caller is that principal. A listing of entries skips it when the caller owns a
 * deploy or delegation permission. Otherwise the ACL permission on "perm" or "role" is checked.
 * The policy is fetched once and cached, and every write is followed by a policy refresh.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.security.auth.Subject;

import org.garnetor.security.Credentials;
import org.garnetor.security.server.Current;
import org.garnetor.security.server.ReceivedCredentials;
import org.ixretia.security.perm.ACLPermission;
import org.ixretia.security.perm.DelegatePackagePermission;
import org.ixretia.security.perm.DelegatePermission;
import org.ixretia.security.perm.DelegateServiceEndpointPermission;
import org.ixretia.security.perm.DelegateServiceInstancePermission;
import org.ixretia.security.perm.WASPDeployPermission;
import org.ixretia.security.perm.WASPGetPermission;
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
import org.ixretia.wasp.admin.PolicyManagement;

public class PolicyManagementImpl implements PolicyManagement {

   /**
    * The value 1 is used for the read checks and 2 for the modify checks below, both here and in
    * the matching role constants.
    */
   private static final ACLPermission PERM_GET_PERM =
      new ACLPermission("perm", 1);

   private static final ACLPermission PERM_MODIFY_PERM =
      new ACLPermission("perm", 2);

   private static final ACLPermission ROLE_GET_PERM =
      new ACLPermission("role", 1);

   private static final ACLPermission ROLE_MODIFY_PERM =
      new ACLPermission("role", 2);

   private static final WASPDeployPermission DEPLOY_PERM =
      new WASPDeployPermission();

   /**
    * Fetched on first use by getUpdateablePolicy and then reused for the lifetime of this
    * instance.
    */
   private UpdateablePolicy policy;

   public boolean isUpdatable() {
      boolean result = getUpdateablePolicy().isUpdatable();
      return result;
   }

   public void addPermissions(CodeSource cs, Principal principal, PermissionCollection collection) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      // The ACL check is skipped only if every permission in the collection can be delegated by
      // the caller. The first one that cannot forces checkAccess(PERM_MODIFY_PERM) for the whole
      // collection, and an empty collection leaves the flag true.
      boolean canDelegatePerms = true;
      Permission perm;
      for (Enumeration enumeration = collection.elements(); enumeration.hasMoreElements();) {
         perm = (Permission) enumeration.nextElement();
         // getCaller is called on each pass because canDelegatePermission consumes the iterator it
         // receives.
         if (!canDelegatePermission(policy, cs, getCaller(), perm)) {
            canDelegatePerms = false;
            break;
         }
      }
      if (!canDelegatePerms) {
         checkAccess(PERM_MODIFY_PERM);
      }
      // The access check above always runs before the policy is changed.
      policy.addPermisions(cs, principal, collection);
      releaseUpdateablePolicy(policy);
   }

   public boolean addPermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      // A caller allowed to delegate this permission can grant it without PERM_MODIFY_PERM.
      boolean canDelagate = canDelegatePermission(policy, cs, getCaller(), permission);
      if (!canDelagate) {
         checkAccess(PERM_MODIFY_PERM);
      }
      boolean result = policy.addPermision(cs, principal, permission);
      releaseUpdateablePolicy(policy);
      return result;
   }

   public boolean removePermission(CodeSource cs, Principal principal, Permission permission) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      // Removal also skips the ACL check when the caller is the principal losing the permission,
      // so a principal can drop its own grants.
      if (!canDelegatePermission(policy, cs, getCaller(), permission) && !calledBy(principal)) {
         checkAccess(PERM_MODIFY_PERM);
      }
      boolean result = policy.removePermission(cs, principal, permission);
      releaseUpdateablePolicy(policy);
      return result;
   }

   public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      // Callers may read their own permissions without PERM_GET_PERM. A null principal matches a
      // caller with no subject, or a caller principal that is null or has no name.
      if (!calledBy(principal)) {
         checkAccess(PERM_GET_PERM);
      }
      PermissionCollection result = policy.getPrincipalPermissions(cs, principal);
      return result;
   }

   public PermissionCollection getPrincipalPermissions(CodeSource cs, Principal principal, boolean roleInheritted) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      if (!calledBy(principal)) {
         checkAccess(PERM_GET_PERM);
      }
      PermissionCollection result = policy.getPrincipalPermissions(cs, principal, roleInheritted);
      return result;
   }

   public PrincipalEntries getPrincipalEntries(Permission perm) throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      // Listing entries needs PERM_GET_PERM unless one of the caller's principals owns a deploy or
      // delegation permission.
      if (!checkOwnership(policy, getCaller())) {
         checkAccess(PERM_GET_PERM);
      }
      PrincipalEntries result = policy.getPrincipalEntries(perm);
      return result;
   }

   public PrincipalEntries getPrincipalEntries() throws AccessControlException {
      UpdateablePolicy policy = getUpdateablePolicy();
      if (!checkOwnership(policy, getCaller())) {
         checkAccess(PERM_GET_PERM);
      }
      PrincipalEntries result = policy.getPrincipalEntries();
      return result;
   }

   public boolean isRoleManager() {
      UpdateablePolicy policy = getUpdateablePolicy();
      boolean result = policy.isRoleManager();
      return result;
   }

   public Iterator getRoleNames() {
      UpdateablePolicy policy = getUpdateablePolicy();
      Iterator result = policy.getRoleNames();
      return result;
   }

   public boolean addPermissionToRole(String roleName, Permission permission) {
      // Role changes and reads always go through the role ACL check, with no delegation or
      // self-access path.
      checkAccess(ROLE_MODIFY_PERM);
      UpdateablePolicy policy = getUpdateablePolicy();
      boolean result = policy.addPermissionToRole(roleName, permission);
      releaseUpdateablePolicy(policy);
      return result;
   }

   public boolean removePermissionFromRole(String roleName, Permission permission) {
      checkAccess(ROLE_MODIFY_PERM);
      UpdateablePolicy policy = getUpdateablePolicy();
      boolean result = policy.removePermissionFromRole(roleName, permission);
      releaseUpdateablePolicy(policy);
      return result;
   }

   public PermissionCollection getRolePermissions(String roleName) {
      checkAccess(ROLE_GET_PERM);
      UpdateablePolicy policy = getUpdateablePolicy();
      PermissionCollection result = policy.getRolePermissions(roleName);
      return result;
   }

   private UpdateablePolicy getUpdateablePolicy() {
      if (policy == null) {
         policy = UpdateablePolicy.getUpdateablePolicy();
      }
      return policy;
   }

   /**
    * Refreshes after each change.
    */
   private void releaseUpdateablePolicy(UpdateablePolicy policy) {
      // Called only by the methods that change the policy, after each change has been made.
      policy.refresh();
   }

   /**
    * Checks if permission <code>perm</code> can be delegated by one of the
    * given <code>Principal</code>s.
    *
    * @param policy to get principal permissions from
    * @param cSource code source to get principal permissions for
    * @param princs iterator over principals who may own the delegation permission
    * @param perm given permission
    * @return true if permission can be delegated
    */
   private boolean canDelegatePermission(UpdateablePolicy policy, CodeSource cSource, Iterator princs, Permission perm) {
      // Maps the permission to the delegation permission for its kind, keeping the same name. Get
      // and undeploy map to package delegation; manage, state and config map to service-instance
      // delegation; binding manage, monitoring and security mechanisms map to service-endpoint
      // delegation; invoke and ACL management map to WSManageACLPermission. A delegation
      // permission maps to its own kind, e.g. WSStatePermission("x") gives
      // DelegateServiceInstancePermission("x"). Any other type gets no mapping, and the method
      // returns false.
      Permission delegatePerm = null;

      if (perm instanceof WASPGetPermission ||
            perm instanceof WASPUndeployPermission ||
            perm instanceof DelegatePackagePermission) {
         delegatePerm = new DelegatePackagePermission(perm.getName());
      } else if (perm instanceof WSManagePermission ||
            perm instanceof WSStatePermission ||
            perm instanceof WSConfigPermission ||
            perm instanceof DelegateServiceInstancePermission) {
         delegatePerm = new DelegateServiceInstancePermission(perm.getName());
      } else if (perm instanceof WSBManagePermission ||
            perm instanceof WSMonitoringPermission ||
            perm instanceof WSSecurityMechsPermission ||
            perm instanceof DelegateServiceEndpointPermission) {
         delegatePerm = new DelegateServiceEndpointPermission(perm.getName());
      } else if (perm instanceof WSInvokePermission ||
            perm instanceof WSManageACLPermission) {
         delegatePerm = new WSManageACLPermission(perm.getName());
      }

      if (delegatePerm != null && princs != null) {
         Iterator i = princs;

         // Returns true as soon as one principal's permissions for this code source imply the
         // delegation permission.
         while (i.hasNext()) {
            Principal princ = (Principal) i.next();
            if (policy.getPrincipalPermissions(cSource, princ).implies(delegatePerm)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * With no credentials or no subject, an empty iterator is returned. An anonymous caller
    * therefore can never delegate, and checkOwnership returns false for it.
    */
   private Iterator getCaller() {
      Current cur = Current.getInstance();
      Subject subj = null;

      ReceivedCredentials creds = cur.getReceivedCredentials();
      if (creds != null) {
         subj = ((Credentials)creds).getSubject();
      }
      if (subj != null) {
         return subj.getPrincipals().iterator();
      } else {
         return new ArrayList(0).iterator();
      }
   }

   private void checkAccess(Permission perm) {
      WASPAccessController.checkPermission(perm);
   }

   private boolean calledBy(Principal principal) {
      if (principal != null) {
         return calledBy(principal.getName());
      } else {
         // The cast selects the String overload instead of calling this method again.
         return calledBy((String)null);
      }
   }

   private boolean calledBy(String userId) {
      Current cur = Current.getInstance();
      Subject subj = null;

      ReceivedCredentials creds = cur.getReceivedCredentials();
      if (creds != null) {
         subj = ((Credentials)creds).getSubject();
      }
      if (subj != null) {
         Iterator iter = subj.getPrincipals().iterator();

         while (iter.hasNext()) {
            Principal princ = (Principal) iter.next();
            // A null user id matches a caller principal that is null or has a null name. A
            // non-null id needs an exact, case-sensitive name match.
            if (userId == null) {
               if ((princ == null) || (princ.getName() == null)) {
                  return true;
               }
            } else if ((princ != null) && (princ.getName() != null) &&
                  princ.getName().equals(userId)) {
               return true;
            }
         }
         return false;
      } else {
         // Without a subject, only a null user id counts as a match.
         return userId == null;
      }
   }

   private boolean checkOwnership(UpdateablePolicy policy, Iterator it) {
      Principal principal;
      PermissionCollection principalPermissions;
      Object perm;
      Enumeration perms;

      while (it.hasNext()) {
         principal = (Principal) it.next();
         // Permissions are read with a null code source and role inheritance turned on, so a
         // deploy or delegation permission gained through a role also counts.
         principalPermissions = policy.getPrincipalPermissions(null, principal, true);
         // Implying DEPLOY_PERM, or directly holding any DelegatePermission, is enough for one
         // principal to count as an owner.
         if (principalPermissions.implies(this.DEPLOY_PERM)) {
            return true;
         } else {
            perms = principalPermissions.elements();
            while (perms.hasMoreElements()) {
               perm = perms.nextElement();
               if (perm instanceof DelegatePermission) {
                  return true;
               }
            }
         }
      }
      return false;
   }
}
