package com.ixretia.wasp.admin.security;

import com.ixretia.wasp.admin.utils.Pair;

import java.security.AccessControlException;
import java.security.CodeSource;
import java.security.Permission;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;

import org.ixretia.security.policy.UpdateablePolicy;

/**
 * Class PermissionProcessor processes permissions on a policy, either directly
 * or from a cached collection of permission/principal pairs.
 * 
 * This class uses the Template Method design pattern.
 * 
 */
public abstract class PermissionProcessor {

   /**
    * Pairs with a as Permission and b as Principal. Null means nothing is cached.
    */
   protected Collection permissionBuffer = null;

   /**
    * Keeps the given collection itself, not a copy, so later changes to it are seen by
    * processCache.
    */
   public void cacheActions(Collection _permissionBuffer) {
      permissionBuffer = _permissionBuffer;
   }

   /**
    * Method process processes the given permission.
    *
    * @param policy the policy
    * @param cs the code source
    * @param principal the principal
    * @param permission the permission
    * @throws AccessControlException raised when you are not allowed to set permissions
    */
   public abstract void process(
         UpdateablePolicy policy,
         CodeSource cs, Principal principal, Permission permission)
         throws AccessControlException;

   /**
    * Method rawProcess will perform raw operations.
    *
    * @param policy the policy
    * @param cs the code source
    * @param principal the principal
    * @param permission thr permission
    * @throws AccessControlException raised when we are not allowed to set permissions
    */
   protected abstract void rawProcess(
         UpdateablePolicy policy,
         CodeSource cs, Principal principal, Permission permission)
         throws AccessControlException;

   /**
    * Method processCache processes operations from cache
    *
    * @param policy the policy
    * @param cs the code source
    */
   public void processCache(UpdateablePolicy policy, CodeSource cs) {

      // Does nothing when no cache was set.
      if(permissionBuffer == null || permissionBuffer == null) {
         return;
      }
      Iterator it = permissionBuffer.iterator();
      while(it.hasNext()) {
         Pair pair = (Pair)it.next();
         // The pair order matters: a is cast to Permission and b to Principal. The cache goes
         // through rawProcess and is not cleared, so calling this again applies it again.
         rawProcess(policy, cs, (Principal) pair.b, (Permission) pair.a);
      }
   }
}
