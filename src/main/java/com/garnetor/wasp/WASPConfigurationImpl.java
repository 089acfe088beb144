/*
 * Exposes runtime configuration of the WASP engine by passing each register and unregister call to
 * one of four repositories, and by reading stub and endpoint configurations out of client proxies
 * and service contexts. As a module, load publishes this object as an initial reference under the
 * WASPConfiguration interface name, and init then fetches the repositories from Context. The
 * repository-backed methods dereference those fields, so init must run before any of them is
 * called. Stub lookups go through the StubProxyHandler behind a dynamic proxy, and default client
 * configurations come either from a service or from StubProxyHandler's global default.
 */
package com.garnetor.wasp;

import com.garnetor.wasp.client.StubProxyHandler;
import com.garnetor.wasp.serialization.SerializationRepository;
import com.garnetor.wasp.server.ServiceManager;
import com.garnetor.xmlrpc.header.HeaderProcessorRepositoryImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import javax.xml.namespace.QName;
import javax.xml.rpc.encoding.Deserializer;
import javax.xml.rpc.encoding.Serializer;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.garnetor.wasp.config.WASPConfiguration;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.xmlrpc.header.HeaderProcessor;

public class WASPConfigurationImpl implements WASPConfiguration, Module
{
   /**
    * Repository fields stay null until init assigns them from Context; the first three are cast
    * inside a try that turns a wrong implementation into a RuntimeException.
    */
   private HeaderProcessorRepositoryImpl hpRepo;
   private InterceptorRepository iRepo;
   private ProtocolRepository pRepo;
   private SerializationRepository sRepo;

   /**
    * Shared by all instances and guarded by the monitor of the NAME_PREFIX string, so concurrent
    * registrations never receive the same number.
    */
   private static int nameCount=0;
   private static final String NAME_PREFIX = "WASPConfiguration.transientName_";

   public WASPConfigurationImpl()
   {
   }

   public String registerInterceptor (Interceptor instance)
   {
      String name;
      // Locking the static constant rather than this keeps the increment atomic across instances;
      // the first call yields "WASPConfiguration.transientName_0", the next one "_1".
      synchronized (NAME_PREFIX)
      {
         name = NAME_PREFIX + (nameCount++);
      }

      // The generated name is the only handle unregisterInterceptor accepts, so callers must keep
      // the returned value.
      iRepo.addInterceptor (name, instance);
      return name;
   }

   public void unregisterInterceptor (String name)
   {
      iRepo.removeInterceptor (name);
   }

   public String registerHeaderProcessor (HeaderProcessor instance)
   {
      // Unlike interceptors, header processors get their name from the repository itself, not from
      // the counter above.
      return hpRepo.addHPInstance (instance);
   }

   public void unregisterHeaderProcessor (String name)
   {
      hpRepo.removeHPInstance (name);
   }

   public String registerProtocol (String protocol, Class protocolHandlerClass)
   {
      return pRepo.registerProtocol (protocol, protocolHandlerClass);
   }

   public void unregisterProtocol (String name)
   {
      pRepo.unregisterProtocol (name);
   }

   public void setDefaultProtocol (String name)
   {
      pRepo.setDefaultProtocol (name);
   }

   public String registerSerializer (javax.xml.rpc.encoding.Serializer instance, javax.xml.namespace.QName javaType)
   {
      return sRepo.registerSerializer (instance, javaType);
   }

   public void unregisterSerializer (String name)
   {
      sRepo.unregisterSerializer (name);
   }

   public String registerDeserializer (javax.xml.rpc.encoding.Deserializer instance, javax.xml.namespace.QName xmlType)
   {
      return sRepo.registerDeserializer (instance, xmlType);
   }

   public void unregisterDeserializer (String name)
   {
      sRepo.unregisterDeserializer (name);
   }

   public String registerFaultSerializer (javax.xml.rpc.encoding.Serializer instance, Class[] declaredExceptions)
   {
      return sRepo.registerFaultSerializer (instance, declaredExceptions);
   }

   public void unregisterFaultSerializer (String name)
   {
      sRepo.unregisterFaultSerializer (name);
   }

   public String registerFaultDeserializer (javax.xml.rpc.encoding.Deserializer instance, javax.xml.namespace.QName faultCode, String faultActor, javax.xml.namespace.QName firstDetailElement)
   {
      return sRepo.registerFaultDeserializer (instance, faultCode, faultActor, firstDetailElement);
   }

   public void unregisterFaultDeserializer (String name)
   {
      sRepo.unregisterFaultDeserializer (name);
   }


   public ServiceEndpointConfiguration getEndpointConfiguration (WSContext service)
   {
      return service.getEndpointConfiguration();
   }


   //Returns the Stub Configuration object for the given Client Stub or Dynamic Proxy
   public ClientStubConfiguration getStubConfiguration (Object stub, Class iface)
   {
      if (stub == null)
      {
         return null;
      }
      // Only JDK dynamic proxies are accepted; any other object, or a proxy whose handler is not a
      // StubProxyHandler, falls through to the IllegalArgumentException.
      if (Proxy.isProxyClass (stub.getClass()))
      {
         InvocationHandler iH = Proxy.getInvocationHandler (stub);
         if (iH instanceof StubProxyHandler)
         {
            // The caller-supplied interface picks the configuration, so this overload also serves
            // proxies implementing several interfaces, which the one-argument form rejects.
            return ((StubProxyHandler) iH).getStubConfigurationImpl (iface);
         }
      }
      throw new IllegalArgumentException ("Object not a WASP client stub: " + stub);
   }


   public ClientStubConfiguration getStubConfiguration (Object stub)
   {
      if (stub == null)
      {
         return null;
      }
      if (Proxy.isProxyClass (stub.getClass()))
      {
         InvocationHandler iH = Proxy.getInvocationHandler (stub);
         if (iH instanceof StubProxyHandler)
         {
            Class[] ifaces = stub.getClass().getInterfaces();
            // Exactly one interface is needed to pick the configuration without a hint; any other
            // count, zero included, raises IllegalStateException.
            if (ifaces != null && ifaces.length == 1)
            {
               return ((StubProxyHandler) iH).getStubConfigurationImpl (ifaces[0]);
            } else
            {
               throw new IllegalStateException ("Stub has multiple interfaces (configurations)");
            }
         }
      }
      throw new IllegalArgumentException ("Object not a WASP client stub: " + stub);
   }


   //Module implementation

   public void load (Configurable config)
   {
      // Only registration happens here; repository lookups wait for init.
      InitialReferencesRegistrar.addInitialReference ("org.garnetor.wasp.config.WASPConfiguration", this);
   }

   public void init() {
      try
      {
         hpRepo = (HeaderProcessorRepositoryImpl)Context.getInstance ("org.garnetor.xmlrpc.header.HeaderProcessorRepository");
         pRepo = (ProtocolRepository)Context.getInstance ("org.garnetor.wasp.ProtocolRepository");
         sRepo = (SerializationRepository)Context.getInstance ("org.garnetor.wasp.serialization.SerializationRepository");
      }
      catch (ClassCastException ccEx)
      {
         throw new RuntimeException ("Unsupported implementation of a repository! (" + ccEx.getMessage() + ")");
      }
      // This cast sits outside the try, so a ClassCastException here propagates unwrapped instead
      // of becoming the RuntimeException above.
      iRepo = (InterceptorRepository)Context.getInstance ("org.garnetor.wasp.InterceptorRepository");
   }

   public void destroy() {}

   //WASPConfiguration implementation

   public void registerEndpointCreationListener (EndpointCreationListener listener)
   {
      // The service manager is looked up on every call rather than cached in init.
      ServiceManager serviceManager = (ServiceManager)Context.getInstance("org.garnetor.wasp.server.ServiceStateManager");
      serviceManager.registerServiceCreationListener (listener);
   }

   public ClientStubConfiguration getDefaultClientConfiguration()
   {
      return StubProxyHandler.getDefaultClientConfiguration();
   }

   public ClientStubConfiguration getDefaultClientConfiguration(WSContext service)
   {
      // A null service falls back to the global default; otherwise the service's own default
      // applies.
      if(service == null)
      {
         return getDefaultClientConfiguration();
      }
      else
      {
          return service.getDefaultClientConfiguration();
      }
   }

}
