package com.ixretia.wasp.admin.security;

/**
 * Describes an add or remove operation for a principal.
 */
public class Operation {

   public final static int ADD          = 1;
   public final static int REMOVE       = 2;

   /**
    * Expected to be ADD or REMOVE. Nothing here checks the value.
    */
   public int action;
   public String principalName;

   public Operation() {
   }

   public Operation(int action, String principalName) {
      this.action = action;
      this.principalName = principalName;
   }
}
