/*
 * Answers security configuration queries using the Configurator registered in Context. Global
 * values are read from the SecurityModule config, and per-endpoint values from the ServiceBinding
 * config named by the endpoint path. Endpoint lookups fall back to the SecurityModule's accepting
 * providers when the endpoint has no binding, no narrowed config or an empty provider list.
 * Default principal permissions come from the updateable policy. The Class objects used to narrow
 * configurables are loaded by name on first use and kept in static fields shared by every
 * instance.
 */
package com.ixretia.wasp.admin.security;

import java.security.AccessControlException;
import java.security.PermissionCollection;
import java.util.ArrayList;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.garnetor.wasp.server.config.ServiceBindingConfig;
import org.ixretia.security.policy.UpdateablePolicy;
import org.ixretia.wasp.admin.ServiceEndpoint;

public class DefaultSecurityInfoImpl implements DefaultSecurityInfo {
   /**
    * Shared zero-length result for an endpoint whose binding lists only "no".
    */
   private final static String[] EMPTY_STRING_ARRAY = new String[0];

   public String[] getDefaultAcceptingSecurityProviders() {
      Configurator configurator = (Configurator) Context.getInstance(Configurator.class.getName());
      Configurable conf = configurator.getConfigurable("module", "SecurityModule");
      // Loads the config class on the first call and stores it, so later calls reuse the cached
      // Class.
      SecurityModuleConfig secConf = (SecurityModuleConfig) conf.narrow(securityModuleConfigClass == null ? (securityModuleConfigClass = loadClass("org.garnetor.wasp.config.SecurityModuleConfig")) : securityModuleConfigClass);
      String[] result = secConf.getAcceptingSecurityProviders();
      // A null provider list becomes an empty array, which is why this method does not return
      // null.
      return result == null ? new String[0] : result;
   }

   public String[] getAcceptingSPForEndpoint(ServiceEndpoint serviceEndpoint) {
      // A missing endpoint or a missing path means the module defaults apply.
      if (serviceEndpoint == null || serviceEndpoint.path == null) {
         return getDefaultAcceptingSecurityProviders();
      }
      return getAcceptingSPForEndpoint(serviceEndpoint.path);
   }

   public String[] getAcceptingSPForEndpoint(String endpointName) {
      if(endpointName == null) {
         return getDefaultAcceptingSecurityProviders();
      }
      Configurator configurator = (Configurator) Context.getInstance(Configurator.class.getName());
      Configurable configurable = configurator.getConfigurable("ServiceBinding", endpointName);
      if(configurable != null) {
         ServiceBindingConfig serviceBindingConfig =
            (ServiceBindingConfig) configurable.narrow(serviceBindingConfigClass == null ? (serviceBindingConfigClass = loadClass("org.garnetor.wasp.server.config.ServiceBindingConfig")) : serviceBindingConfigClass);
         if (serviceBindingConfig == null) {
            return getDefaultAcceptingSecurityProviders();
         }
         String[] toRet = serviceBindingConfig.getAcceptingSecurityProviders();
         // An absent or empty list inherits the module defaults, while a single entry "no" turns
         // off accepting providers for this endpoint. For example, ["no"] gives an empty array,
         // but ["no","x"] is returned unchanged.
         if (toRet == null || toRet.length == 0) {
            return getDefaultAcceptingSecurityProviders();
         } else if (toRet.length == 1 && toRet[0].equals("no")) {
            toRet = EMPTY_STRING_ARRAY;
         }
         return toRet;
      } else {
         return getDefaultAcceptingSecurityProviders();
      }
   }

   public WrappedPermissionCollection getDefaultPrincipalPermissions() throws AccessControlException {
      UpdateablePolicy policy = UpdateablePolicy.getUpdateablePolicy();
      PermissionCollection col = policy.getPrincipalPermissions(null, null);
      return new WrappedPermissionCollection(col);
   }

   public SecurityProvider[] getSecurityProviders() {
      Configurator configurator = (Configurator) Context.getInstance(Configurator.class.getName());
      Configurable conf = configurator.getConfigurable("module", "SecurityModule");
      SecurityModuleConfig secConf = (SecurityModuleConfig) conf.narrow(securityModuleConfigClass == null ? (securityModuleConfigClass = loadClass("org.garnetor.wasp.config.SecurityModuleConfig")) : securityModuleConfigClass);
      SecurityModuleConfig.SecurityProvider[] secProvs = secConf.getSecurityProviders();
      if (secProvs == null) {
         return new SecurityProvider[0];
      }
      // Each configured provider is copied into this interface's serializable SecurityProvider,
      // keeping its name and class.
      ArrayList arrayList = new ArrayList();
      for (int i = 0; i < secProvs.length; i++) {
         SecurityModuleConfig.SecurityProvider securityProvider = secProvs[i];
         arrayList.add(new SecurityProvider(securityProvider.getProviderName(), securityProvider.getProviderClass()));
      }
      SecurityProvider[] result = new SecurityProvider[arrayList.size()];
      return (SecurityProvider[]) arrayList.toArray(result);
   }


   static Class securityModuleConfigClass;
   static Class serviceBindingConfigClass;

   /**
    * A missing class is rethrown as NoClassDefFoundError carrying the original message, so callers
    * see an Error instead of a checked exception.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         NoClassDefFoundError noClassDefFoundError = new NoClassDefFoundError(e.getMessage());
         throw noClassDefFoundError;
      }
   }
}
