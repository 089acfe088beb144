/*
 * Adds permissions to an updateable policy. Both process and the cache replay inherited from
 * PermissionProcessor hand each code source, principal and permission straight to the policy's
 * addPermision.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.UpdateablePolicy;

public class PermissionAdder extends PermissionProcessor {

   public void rawProcess(
      UpdateablePolicy policy,
      CodeSource cs, Principal principal, Permission permission)
      throws AccessControlException {

      policy.addPermision(cs, principal, permission);
   }

   public void process(
      UpdateablePolicy policy, CodeSource cs, Principal principal, Permission permission)
      throws AccessControlException {
      rawProcess(policy, cs, principal, permission);
   }
}
