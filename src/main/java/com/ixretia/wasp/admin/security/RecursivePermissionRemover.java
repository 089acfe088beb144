/*
 * Removes a permission from a given principal and from every other principal the policy reports as
 * holding that same permission. Each removal is either applied immediately through rawProcess or,
 * when the inherited permissionBuffer is non-null, queued as a Pair of permission and principal
 * for later handling.
 */
package com.ixretia.wasp.admin.security;

import com.ixretia.wasp.admin.utils.Pair;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;

import org.ixretia.security.policy.PrincipalEntries;
import org.ixretia.security.policy.UpdateablePolicy;

public class RecursivePermissionRemover extends PermissionProcessor {

	public void rawProcess(UpdateablePolicy policy, CodeSource cs,
			Principal principal, Permission permission)
			throws AccessControlException {
		policy.removePermission(cs, principal, permission);
	}
	
	public void process(UpdateablePolicy policy, CodeSource cs,
			Principal principal, Permission permission)
			throws AccessControlException {
		
		// The other holders are handled first. The given principal is processed afterwards even if
		// it also appears among the entries, so it can be removed or buffered twice.
		PrincipalEntries entries = policy.getPrincipalEntries(permission);
		while (entries.hasNext()) {
			Principal otherPrinc = (Principal) entries.next();
			if (permissionBuffer == null) {
				rawProcess(policy,cs,otherPrinc,permission);
			} else {
				permissionBuffer.add(
						new Pair(permission,otherPrinc)
				);
			}
		}
		if (permissionBuffer == null) {
			rawProcess(policy,cs,principal,permission);
		} else {
			permissionBuffer.add(
					new Pair(permission, principal)
			);
 		}
	}

}
