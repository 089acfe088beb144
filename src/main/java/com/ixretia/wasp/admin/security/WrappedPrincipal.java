/*
 * Carries a principal as its name, where null stands for everyone. It compares by name so it can
 * serve as a key in sets and maps.
 */
package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.Principal;

import org.garnetor.security.WASPPrincipal;

/**
 * A principal in a form that can be sent in a message: its name, null for everyone.
 */
public class WrappedPrincipal implements Serializable {

   public String name;

   public WrappedPrincipal() {
   }

   public WrappedPrincipal(Principal principal) {
      name = principal == null ? null : principal.getName();
   }

   public String getName() {
      return name;
   }

   public Principal toPrincipal() {
      return name == null ? null : new WASPPrincipal(name);
   }

   public boolean equals(Object object) {
      // String.valueOf turns a null name into "null". Two null names are therefore equal, and so
      // are a null name and a principal actually named "null".
      return object instanceof WrappedPrincipal && String.valueOf(name).equals(String.valueOf(((WrappedPrincipal) object).name));
   }

   /**
    * Hashes the same string that equals compares, so equal objects share a hash code.
    */
   public int hashCode() {
      return String.valueOf(name).hashCode();
   }

   public String toString() {
      return "WPrinc:" + name;
   }
}
