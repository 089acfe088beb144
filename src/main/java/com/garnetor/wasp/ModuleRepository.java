/*
 * Keeps an ordered list of named modules. Each is created from its configuration inside a class
 * space and has load() called, then later init() and destroy(). loadModules rebuilds the list from
 * all top-level "module" entries in two passes, loading every module before any init() runs. While
 * isLoading is set, addModule only queues configs and removeModule refuses. After the first init
 * pass, queued configs are processed in rounds until no round queues more. A WaspInternalException
 * stops a run; other exceptions are logged and the next module proceeds.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.config.ModuleConfig;

public class ModuleRepository
{
  private static final Category log =
    Category.getCategory(
      "com.garnetor.wasp.ModuleRepository"
      );

  /**
   * ModuleEntry objects in load order. loadModules relies on this order to init only the entries
   * appended in each round.
   */
  private List modules = Collections.synchronizedList(new ArrayList(47));
  /**
   * True while loadModules or destroyModules runs. It makes addModule queue instead of loading and
   * makes removeModule throw.
   */
  private boolean isLoading = false;
  /**
   * Configs queued by addModule while loading, for example from a module's init(). The list is
   * swapped for a fresh one at the start of each round.
   */
  private List newModules = new ArrayList(11);
  private Configurator configurator;

  /**
   * Registers this repository as an initial reference and fetches the Configurator once, so a
   * Configurator must already be available from Context.
   */
  public ModuleRepository()
  {
    InitialReferencesRegistrar.addInitialReference(
      "org.garnetor.wasp.ModuleRepository",
      this
      );
    configurator = (Configurator) Context.getInstance(
      "org.garnetor.config.Configurator"
      );
  }

  /**
   * Outside loading, the module is loaded, initialized and returned at once. During loading it
   * returns null, and loadModules creates the module in a later round.
   */
  public Module addModule(Configurable config) throws WaspInternalException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    if(isLoading)
    {
      newModules.add(config);
      return null;
    }

    Module module = loadModule(config);
    module.init();
    return module;
  }

  /**
   * Creates the instance through the class space, calls load(configurable) and appends an entry,
   * but does not call init(). A missing loader name or a null instance throws
   * WaspInternalException, and a MalformedURLException is wrapped in one.
   */
  private Module loadModule(Configurable configurable) throws WaspInternalException, ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    ModuleConfig config = (ModuleConfig)
      configurable.narrow(
        moduleConfigClass == null ?
        ( moduleConfigClass =
            classForName(
              "org.garnetor.wasp.config.ModuleConfig"
              )
        )
        :
        moduleConfigClass
        );

    String loaderClassName = config.getLoader();

    if(loaderClassName == null)
      throw new WaspInternalException(
        "Config file does not contain loader"+
        " for module "+config.getName()
        );

    String moduleClassSpaceName = config.getClassSpace();

    try
    {
      // Retrieve class space, specified in module entry
      ClassSpace moduleClassSpace =
        ClassSpaceHelper.getClassSpace(
          moduleClassSpaceName,
          configurable.getReferenceLocation()
          );

      Module module = (Module) moduleClassSpace.createInstance(
        moduleClass == null ?
        ( moduleClass =
            classForName(
              "org.garnetor.wasp.Module"
              )
        )
        :
        moduleClass
        ,
        loaderClassName
        );

      if(module == null)
        throw new WaspInternalException(
          "Could not access loader "+loaderClassName+
          " in class space "+moduleClassSpaceName
          );

      module.load(configurable);
      ModuleEntry entry = new ModuleEntry(config.getName(), module);
      // The entry is added only after load() succeeds, so a module whose load() throws never
      // enters the list.
      modules.add(entry);
      return module;
    }
    catch(MalformedURLException x)
    {
      throw new WaspInternalException(x);
    }
  }

  /**
   * Removes the first entry with a matching name and then calls destroy() on its module. Returns
   * null when no entry matches.
   */
  public Module removeModule(String name)
  {
    if(isLoading)
      throw new RuntimeException(
        "Cannot remove module when ModuleRepository"+
        " is being loaded/destroyed"
        );

    Iterator it = modules.iterator();
    Module module = null;

    while(it.hasNext())
    {
      ModuleEntry entry = (ModuleEntry)it.next();

      if(entry.name.equals(name))
      {
        module = entry.module;
        it.remove();
        break;
      }
    }

    if(module == null)
      return null;

    module.destroy();
    return module;
  }

  public void loadModules() throws WaspInternalException
  {
    Configurable[] moduleConfigs =
      configurator.getTopEntries("module");

    isLoading = true;
    // Entries left from an earlier run are dropped here without destroy() being called on them.
    modules.clear();

    if(moduleConfigs == null || moduleConfigs.length == 0)
    {
      isLoading = false;
      return;
    }

    for(int i=0; i<moduleConfigs.length; i++)
    {
      try
      {
        loadModule(moduleConfigs[i]);
      }
      catch(WaspInternalException iE)
      {
        // The flag is reset before rethrowing so that later addModule calls are not queued
        // forever.
        isLoading = false;
        throw iE;
      }
      catch(Exception e)
      {
        // The config is narrowed again only to put the name, loader and class space in the log
        // message.
        ModuleConfig config = (ModuleConfig)
          moduleConfigs[i].narrow(
            moduleConfigClass == null ?
            ( moduleConfigClass =
                classForName(
                  "org.garnetor.wasp.config.ModuleConfig"
                  )
            )
            :
            moduleConfigClass
            );

        log.error(
          "Exception during module "+config.getName()+
          " loading, loader "+config.getLoader()+
          ", class space "+config.getClassSpace()
          ,
          e
          );
      }
    }

    // Another loop to init() all modules
    Iterator it = modules.iterator();
    // The init pass runs only after every configured module has been loaded, so each init() sees
    // all first-round modules already in the list.
    while(it.hasNext())
    {
      ModuleEntry entry = (ModuleEntry)it.next();

      if(entry.module != null)
      {
        try
        {
          entry.module.init();
        }
        catch(WaspInternalException iE)
        {
          isLoading = false;
          throw iE;
        }
        catch(Exception e)
        {
          log.error(
            "Exception during module "+entry.name+" initialization", e
            );
        }
      }
    }

    while(!newModules.isEmpty())
    {
      // Each round records the current size and swaps in a fresh queue, so addModule calls made
      // during this round's init() land in the next round. Example: with 5 loaded modules and 2
      // queued, index is 5 and only entries 5 and 6 are initialized.
      int index = modules.size();
      Iterator iterator = newModules.iterator();
      newModules = new ArrayList(11);

      while(iterator.hasNext())
      {
        Configurable configurable = (Configurable)iterator.next();

        try
        {
          loadModule(configurable);
        }
        catch(WaspInternalException iE)
        {
          isLoading = false;
          throw iE;
        }
        catch(Exception e)
        {
          ModuleConfig config = (ModuleConfig)
            configurable.narrow(
              moduleConfigClass == null ?
              ( moduleConfigClass =
                  classForName(
                    "org.garnetor.wasp.config.ModuleConfig"
                    )
              )
              :
              moduleConfigClass
              );

          log.error(
            "Exception during module "+config.getName()+
            " loading, loader "+config.getLoader()+
            ", class space "+config.getClassSpace()
            ,
            e
            );
        }
      }

      for(int i=index; i<modules.size(); i++)
      {
        ModuleEntry entry = (ModuleEntry)modules.get(i);

        if(entry.module != null)
          try
          {
          entry.module.init();
          }
          catch(WaspInternalException iE)
          {
            isLoading = false;
            throw iE;
          }
          catch(Exception e)
          {
            log.error(
              "Exception during module "+entry.name+" initialization",
              e
              );
          }
      }
    }

    isLoading = false;
  }

  /**
   * Destroys modules in load order, logging any Throwable so that one failure does not stop the
   * rest, then empties the list. Configs queued by addModule during teardown remain in newModules
   * until the next loadModules.
   */
  public void destroyModules()
  {
    isLoading = true;
    Iterator iterator = modules.iterator();

    while(iterator.hasNext())
    {
      ModuleEntry entry = (ModuleEntry)iterator.next();

      if(entry.module != null)
      {
        try
        {
          entry.module.destroy();
        }
        catch(Throwable e)
        {
          log.error(
            "Exception during module "+entry.name+" destroying", e
            );
        }
      }
    }

    modules.clear();
    isLoading = false;
  }

  /**
   * Class objects looked up lazily and shared by all instances.
   */
  static Class moduleConfigClass;
  static Class moduleClass;

  /**
   * Pairs a configured module name with its loaded instance.
   */
  static class ModuleEntry
  {
    String name;
    Module module;

    ModuleEntry(String name, Module module)
    {
      this.name = name;
      this.module = module;
    }
  }

  /**
   * Turns ClassNotFoundException into an unchecked NoClassDefFoundError, so the caching
   * expressions need no try block.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
