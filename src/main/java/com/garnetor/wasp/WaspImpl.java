/*
 * Starts and stops the WASP runtime. boot checks and normalizes the start-up arguments, sets up
 * logging, creates the configurator class named in them, publishes it and other shared objects as
 * initial references, registers thread-local slots and class spaces, and finally loads the
 * modules. shutdown destroys the modules, then the class spaces, then the configurator. Both
 * methods are synchronized on the instance, so a start and a stop never interleave.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.PackageHelper;
import com.ixretia.wasp.dd.BuilderImpl;
import com.ixretia.wasp.dd.WriterImpl;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Wasp;
import org.garnetor.wasp.WaspInternalException;
import org.ixretia.wasp.Version;

/**
* Implementation of an abstract WASP class.
*/

public class WaspImpl extends Wasp
{
   /**
    * Fetched at class load and again in boot after Category.init, so later messages use the
    * configured level and backend.
    */
   private static Category log = Category.getCategory ("com.garnetor.wasp.WaspImpl");

   private ClassSpace rootClassSpace;

   /**
    * Names of thread-local slots that boot registers as InheritableThreadLocal instances unless
    * already registered, so child threads inherit the parent's values.
    */
   private static String[] threadlocals =
   {
      "threadlocal:CallContext",
   };


   public WaspImpl()
   {
      super();
   }

   public synchronized void boot (Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader) throws WaspInternalException
   {
      PackageHelper.ClientCacheLock clientCacheLock = null;

      //Location important for the configurator
      try
      {
         // initialArguments must be mutable, because boot writes the canonical location back and
         // may remove entries.
         String location = (String)initialArguments.get ("wasp.location");
         if (location == null || location.length() == 0)
         {
            throw new WaspInternalException ("WASP can't be started without 'wasp.location' argument");
         } else
         {
            File f = new File (location);
            // Later readers of wasp.location get the canonical absolute path, not the caller's
            // relative form.
            initialArguments.put ("wasp.location", f.getCanonicalPath());

            String configLocation = (String)initialArguments.get ("wasp.config.location");
            // An empty config location is removed, so the configurator finds the key absent rather
            // than holding an empty path.
            if (configLocation != null && configLocation.length() == 0)
               initialArguments.remove ("wasp.config.location");

            //setup log
            int level = Category.WARN;
            // The level stays at 2 when garnetor.debug.level is missing or not a number.
            String strLevel = (String)initialArguments.get ("garnetor.debug.level");
            try
            {
               if (strLevel != null)
               {
                  level = Integer.parseInt (strLevel);
               }
            } catch (NumberFormatException nfex)
            {
               //use default value
            }

            boolean useLog4j = false;
            String logger = (String)initialArguments.get ("garnetor.debug.logger");
            // The comparison ignores case; any other or missing value keeps the default backend.
            if (logger != null && logger.equalsIgnoreCase ("log4j"))
               useLog4j = true;

            Category.init (level, useLog4j);
            log = Category.getCategory ("com.garnetor.wasp.WaspImpl");

            log.info ("Starting " + Version.getVersion());

            InitialReferencesRegistrar.addInitialReference ("org.garnetor.wasp.Wasp", this);

            //Creates the configuration support and the configurator
            String configuratorClass = (String)initialArguments.get ("wasp.configurator.class");
            if (configuratorClass == null)
               throw new WaspInternalException ("Configurator class is not specified");

            // Loaded and initialized through implClassLoader; the class needs an accessible
            // no-argument constructor, else InstantiationException or IllegalAccessException is
            // wrapped below.
            Configurator configurator = (Configurator)Class.forName (configuratorClass, true, implClassLoader).newInstance();
            InitialReferencesRegistrar.addInitialReference ("org.garnetor.config.Configurator", configurator);

            configurator.init (initialArguments, false);
            //configuration init
            InitialReferencesRegistrar.addInitialReference ("org.ixretia.wasp.dd.BuilderFactory", new BuilderImpl.BuilderFactoryImpl());
            // For client setups the cache lock is taken before client packages are cached and is
            // held until boot exits; the finally block releases it on success and on every failure
            // path.
            if (PackageHelper.isClient (configurator))
            {
               clientCacheLock = PackageHelper.lock (configurator);
               InitialReferencesRegistrar.addInitialReference ("ClientCacheLock", clientCacheLock);
               PackageHelper.cacheClientPackages (configurator);
            }
            configurator.update();

            //configuration init
            InitialReferencesRegistrar.addInitialReference ("org.ixretia.wasp.dd.WriterFactory", new WriterImpl.WriterFactoryImpl());

            for (int i=0; i < threadlocals.length; i++)
            {
               if (!Context.isRegistered (threadlocals[i]))
               {
                  ThreadLocal inst = new InheritableThreadLocal();
                  InitialReferencesRegistrar.addInitialReference (threadlocals[i], inst);
               }
            }

            //Creates classspaces, loads module info
            rootClassSpace = ClassSpaceHelper.initializeClassSpaces (configurator, ifaceClassLoader, implClassLoader);

            ModuleRepository modules = new ModuleRepository();
            try
            {
               modules.loadModules();
            } catch (WaspInternalException ex)
            {
               // A module that fails to start (a server transport) takes the started ones down.
               shutdown();
               throw ex;
            }

            log.info ("WASP is started");
         }
      } catch (IOException ex)
      {
         throw new WaspInternalException (ex);
      } catch (ClassNotFoundException ex)
      {
         throw new WaspInternalException (ex);
      } catch (InstantiationException ex)
      {
         throw new WaspInternalException (ex);
      } catch (IllegalAccessException ex)
      {
         throw new WaspInternalException (ex);
      } catch (ClassSpaceException ex)
      {
         throw new WaspInternalException (ex);
      } catch (RuntimeWrappedException ex)
      {
         // The inner exception is taken out so callers see the original cause inside
         // WaspInternalException.
         throw new WaspInternalException (ex.getException());
      } finally
      {
         if (clientCacheLock != null)
         {
            PackageHelper.unlock (clientCacheLock);
         }
      }
   }

   public synchronized void shutdown()
   {
      log.info ("Stopping " + Version.getVersion());

      // Each step is null-checked, so shutdown also works after a partial boot, as on the
      // module-loading failure path.
      ModuleRepository modules = (ModuleRepository)Context.getInstance ("org.garnetor.wasp.ModuleRepository");
      if (modules != null)
         modules.destroyModules();

      if (rootClassSpace != null)
      {
         ClassSpaceHelper.destroy();
         // Clearing the field makes a repeated shutdown skip class-space destruction.
         rootClassSpace = null;
      }

      Configurator configurator = (Configurator)Context.getInstance ("org.garnetor.config.Configurator");
      if (configurator != null)
         configurator.destroy();

      log.info ("WASP is stopped");
   }
}
