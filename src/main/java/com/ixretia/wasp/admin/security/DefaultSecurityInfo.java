package com.ixretia.wasp.admin.security;

import java.io.Serializable;
import java.security.AccessControlException;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.ServiceEndpoint;

/**
 * Provides method to obtain default info about WASP configuration
 *
 * @see DefaultSecurityInfoImpl
 */
public interface DefaultSecurityInfo {

   /**
    * Returns default accepting security providers defined in SecurityModule configuration.
    * <p>
    * For description of the configuration see SecurityModule config files.
    *
    * @return array of accepting security provider names, 0 length if no providers defined,
    *         null is never returned
    */
   String[] getDefaultAcceptingSecurityProviders();

   /**
    * Returns accepting security providers defined in endpoint specific ServiceBinding configuration
    * for given endpoint name.
    *
    * @param serviceEndpoint service endpoint for which to obtain accepting providers
    * @return accepting security providers
    */
   String[] getAcceptingSPForEndpoint(ServiceEndpoint serviceEndpoint);

   /**
    * Returns accepting security providers defined in endpoint specific ServiceBinding configuration
    * for given endpoint name.
    *
    * @param endpointName name of endpoint for which to obtain accepting providers
    * @return accepting security providers
    */
   String[] getAcceptingSPForEndpoint(String endpointName);

   /**
    * Return default permissions for unauthenticated principals.
    *
    * @return collection of permission or empty collection if none
    * @throws java.security.AccessControlException when a security violation occurs.
    */
   WrappedPermissionCollection getDefaultPrincipalPermissions() throws AccessControlException;

   /**
    * Returns configured security providers (e.g. security scopes). Returns an empty array if no security
    * scopes configured.
    *
    * @return configured security providers, null is never returned.
    */
   public SecurityProvider[] getSecurityProviders();

   /**
    * Serializable copy of one SecurityModule provider entry. The public fields and the getters
    * expose the same two values.
    */
   class SecurityProvider implements Serializable, SecurityModuleConfig.SecurityProvider {

      public String providerName;
      public String providerClass;

      /**
       * Leaves both fields null so the object can be filled through the setters.
       */
      public SecurityProvider() {
      }

      /**
       * Either value may be null. Nothing here checks them.
       */
      public SecurityProvider(String providerName, String providerClass) {
         this.providerName = providerName;
         this.providerClass = providerClass;
      }

      public String getProviderName() {
         return providerName;
      }

      public void setProviderName(String name) {
         providerName = name;
      }

      public String getProviderClass() {
         return providerClass;
      }

      public void setProviderClass(String className) {
         providerClass = className;
      }
   }
}
