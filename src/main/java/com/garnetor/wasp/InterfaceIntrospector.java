/*
 * Decides which interfaces of a class are exported. It takes the interfaces the class implements
 * directly and filters them through three static tables filled from configuration: a remap table
 * that swaps an interface for a configured class, prefix patterns that drop an interface, and
 * exact names that drop one. The tables are empty until init() has run. Because they are static,
 * every instance's init() adds to the same shared tables. When a class declares no interfaces, the
 * lookup climbs to its superclass.
 */
package com.garnetor.wasp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.wasp.config.InterfaceIntrospectorConfig;

public class InterfaceIntrospector implements Module
{
  /**
   * Prefixes taken from exclude entries that end in "*", stored with the star removed. An
   * interface whose name starts with any of them is dropped.
   */
  private static List patterns = new ArrayList();
  /**
   * Exact interface names to drop from the result.
   */
  private static Set excludeIfaces = new HashSet(50);
  /**
   * Maps an interface name to the Class that replaces it in the result.
   */
  private static Map remapIfaces = new HashMap(50);

  /**
   * Returns null when no class up the chain declares any interface, but an empty array when
   * interfaces exist and all of them are excluded. Only the nearest class that declares interfaces
   * is examined, and its superclasses' interfaces are not merged in. Example: interfaces A and B,
   * with A remapped to C and B matching pattern "org.", give [C].
   */
  public static Class[] getExportInterfaces(Class clazz)
  {
    // Investigate class interfaces
    Class[] interfaces = clazz.getInterfaces();

    // If class implement at least one interface
    if(interfaces != null && interfaces.length != 0)
    {
      List result = new ArrayList(2);

      outer:
      // Look through all implemented interfaces
      for(int i=0; i<interfaces.length; i++)
      {
        String ifaceName = interfaces[i].getName();

        // First check if iface is remapped
        if(remapIfaces.containsKey(ifaceName))
        {
          // The remap check comes first, so a remapped interface is kept even if its name also
          // matches a pattern or an exact exclusion.
          Class remapClass = (Class)remapIfaces.get(ifaceName);
          result.add(remapClass);
          continue outer;
        }

        // Check interface name against all patterns
        if(patterns.size() != 0)
        {
          Iterator iterator = patterns.iterator();
          while(iterator.hasNext())
          {
            String pattern = (String)iterator.next();

            // Check interface name against excluded pattern
            if(ifaceName.startsWith(pattern))
              // Found matching pattern - exclude interface
              continue outer;
          }
        }

        // Finally check if interface is excluded
        if(excludeIfaces.contains(ifaceName))
          // Found excluded interface
          continue outer;

        result.add(interfaces[i]);
      }

      return (Class[])result.toArray(new Class[0]);
    }
    else
    {
      // Or take class superclass interfaces
      Class superclass = clazz.getSuperclass();

      // If superclass is null then this Object class that was specified -
      // no interfaces found
      if(superclass == null)
        return null;

      // Otherwise take superclass
      return getExportInterfaces(superclass);
    }
  }

  private Configurable config;
  static Class interfaceIntrospectorConfigClass;

  public InterfaceIntrospector()
  {
  }

  /**
   * Only stores the entry; init() reads its settings from the Configurator instead.
   */
  public void load(Configurable config) throws WaspInternalException
  {
    this.config = config;
  }

  /**
   * Reads every top-level "interfaceIntrospectorConfig" entry and appends its excludes and remaps
   * to the static tables. Nothing is cleared first, so a repeated call appends the same patterns
   * to the list again.
   */
  public void init() throws WaspInternalException
  {
    Configurator configurator = (Configurator)
      Context.getInstance(
        "org.garnetor.config.Configurator"
        );

    Configurable[] entries =
      configurator.getTopEntries("interfaceIntrospectorConfig");

    if(entries == null || entries.length == 0)
      return;

    for(int i=0; i<entries.length; i++)
    {
      // The config Class is looked up once and cached in the static field for later iterations and
      // calls.
      InterfaceIntrospectorConfig iiCfg = (InterfaceIntrospectorConfig)
        entries[i].narrow(
          interfaceIntrospectorConfigClass == null ?
          ( interfaceIntrospectorConfigClass =
              classForName(
                "org.garnetor.wasp.config.InterfaceIntrospectorConfig"
                )
          )
          :
          interfaceIntrospectorConfigClass
          );
      InterfaceIntrospectorConfig.ClassName[] excludes =
        iiCfg.getExcludes();

      if(excludes != null && excludes.length != 0)
      {
        for(int j=0; j<excludes.length; j++)
        {
          String className = excludes[j].getClassName();

          // Example: "com.foo.*" becomes the prefix "com.foo.", while "com.foo.Bar" becomes an
          // exact exclusion.
          if(className.endsWith("*"))
            patterns.add(className.substring(0, className.length()-1));
          else
            excludeIfaces.add(className);
        }
      }

      InterfaceIntrospectorConfig.InterfaceMapping[] mappings = iiCfg.getRemaps();

      if(mappings == null || mappings.length == 0)
        continue;

      for(int j=0; j<mappings.length; j++)
      {
        try
        {
          // A mapping whose target class cannot be loaded is skipped silently, and that interface
          // then goes through the normal pattern and exclusion checks.
          Class toClass = Class.forName(mappings[j].getToClassName());
          remapIfaces.put(mappings[j].getFromClassName(), toClass);
        }
        catch (Exception x)
        {
        }
      }
    }
  }

  public void destroy()
  {
  }

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
   * lazy-caching expressions need no try block.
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
