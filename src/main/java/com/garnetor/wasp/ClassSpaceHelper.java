/*
 * Builds and keeps a static registry of class spaces, keyed by id, from configuration entries.
 * initializeClassSpaces must run first. It creates the root space, then makes repeated passes that
 * attach each configured child whose parent is already in the registry, and binds the
 * implementation class loader to the configured WASP space. The later lookup, add and remove
 * methods read and change the same knownClassSpaces map and helper config that it sets up. Each
 * space's class path comes from its reference location: WASP-INF/classes, plus the .jar and .zip
 * files in WASP-INF/lib for file: locations.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.config.ClassSpaceConfig;
import org.garnetor.wasp.config.ClassSpaceHelperConfig;

public class ClassSpaceHelper {

  private static final Category log = Category.getCategory("com.garnetor.wasp.ClassSpaceHelper");
  /**
   * Registry shared by every static method. Each initializeClassSpaces call replaces it, dropping
   * earlier entries. Spaces created by getClassSpace(null, location) are keyed by their reference
   * location.
   */
  private static Map knownClassSpaces;
  private static ClassSpaceHelperConfig classSpaceHelperConfig;
  /**
   * Lazily filled the first time loadClass resolves it, then reused by later narrow calls.
   */
  static Class cachedClassSpaceHelperConfigClass;

  /**
   * Selects the archives in WASP-INF/lib. The suffix match is case-sensitive, so "A.JAR" is not
   * accepted.
   */
  protected static class LibFilenameFilter implements FilenameFilter {

    public boolean accept( File dir, String name ) {
      return name.endsWith( ".jar" ) || name.endsWith( ".zip" );
    }
  }
  static Class cachedClassSpaceConfigClass;

  public static ClassSpace initializeClassSpaces( Configurator configurator, ClassLoader waspInterfaceClassLoader, ClassLoader waspImplementationClassLoader ) throws ClassSpaceException, MalformedURLException {
    boolean progress;
    knownClassSpaces = new HashMap(13);
    Configurable mainConfig = configurator.getConfigurable("config", "main");
    classSpaceHelperConfig = (ClassSpaceHelperConfig) mainConfig.narrow(cachedClassSpaceHelperConfigClass == null ? (cachedClassSpaceHelperConfigClass = loadClass("org.garnetor.wasp.config.ClassSpaceHelperConfig")) : cachedClassSpaceHelperConfigClass);
    String waspClassSpace = classSpaceHelperConfig.getWaspClassSpace();
    // A WASP space name is needed only when an implementation loader is passed, because that
    // loader must be bound to a named space.
    if (null != waspImplementationClassLoader && null == waspClassSpace) {
      throw new ClassSpaceException("WASP class space is not mentioned in the configuration file." + "Please insert <waspClassSpace>...</waspClassSpace> tag into the config file.");
    }
    Configurable[] classSpaces = configurator.getTopEntries("classSpace");
    if (null == classSpaces || classSpaces.length == 0) {
      throw new ClassSpaceException("Must have at least one class space present");
    }
    Configurable rootConfigurable = null;
    // Only the first entry named "root" is taken. Its slot is nulled so the child passes skip it,
    // and any later "root" entry is handled as an ordinary child.
    for (int index = 0; index < classSpaces.length; ++index) {
      if (classSpaces[index].getName().equals("root")) {
        rootConfigurable = classSpaces[index];
        classSpaces[index] = null;
        break;
      }
    }
    if (null == rootConfigurable) {
      throw new ClassSpaceException("Could not find top-level class space");
    }
    ClassSpaceConfig rootClassSpaceConfig = (ClassSpaceConfig) rootConfigurable.narrow(cachedClassSpaceConfigClass == null ? (cachedClassSpaceConfigClass = loadClass("org.garnetor.wasp.config.ClassSpaceConfig")) : cachedClassSpaceConfigClass);
    if (null == rootClassSpaceConfig) {
      throw new ClassSpaceException("internal error: need config");
    }
    ClassSpace rootClassSpace = new ClassSpace(null, rootClassSpaceConfig);
    // Without an interface loader, the root keeps whatever loader its constructor or init chose.
    if (null != waspInterfaceClassLoader) {
      rootClassSpace.setClassLoader(waspInterfaceClassLoader);
    }
    // The map is handed to each space's init. The parent lookups below depend on finding spaces in
    // it.
    rootClassSpace.init(null, knownClassSpaces);
    // attach class spaces whose parent is already known, until a pass resolves nothing more
    do {
      progress = false;
      for (int index = 0; index < classSpaces.length; ++index) {
        if (null == classSpaces[index]) {
          continue;
        }
        ClassSpaceConfig childConfig = (ClassSpaceConfig) classSpaces[index].narrow(cachedClassSpaceConfigClass == null ? (cachedClassSpaceConfigClass = loadClass("org.garnetor.wasp.config.ClassSpaceConfig")) : cachedClassSpaceConfigClass);
        String parent = childConfig.getParentClassSpace();
        ClassSpace parentClassSpace = (ClassSpace) knownClassSpaces.get(parent);
        if (null != parentClassSpace) {
          // A child from a file other than the main config gets a class path built from its own
          // location. A child declared in the main config is initialized with its parent's name,
          // and its duplicate check looks for the key parent + '.' + name, e.g. "root.lib".
          // Entries already present are skipped but still marked resolved.
          if (!classSpaces[index].getReferenceLocation().equals(mainConfig.getReferenceLocation())) {
            if (!knownClassSpaces.containsKey(childConfig.getName())) {
              ClassSpace childClassSpace = new ClassSpace(parentClassSpace, childConfig);
              childClassSpace.init(null, knownClassSpaces);
              parentClassSpace.addChildClassSpace(childClassSpace);
              setClassPath(childClassSpace, classSpaces[index].getReferenceLocation());
            }
          } else if (!knownClassSpaces.containsKey(parent + '.' + childConfig.getName())) {
            ClassSpace childClassSpace = new ClassSpace(parentClassSpace, childConfig);
            childClassSpace.init(parent, knownClassSpaces);
            parentClassSpace.addChildClassSpace(childClassSpace);
          }
          classSpaces[index] = null;
          progress = true;
        }
      }
      // Binding happens inside the loop so it takes effect as soon as the WASP space appears.
      // Nulling the variable stops rebinding and is what the check after the loop tests.
      if (null != waspImplementationClassLoader) {
        ClassSpace waspCS = (ClassSpace) knownClassSpaces.get(waspClassSpace);
        if (null != waspCS) {
          waspCS.setClassLoader(waspImplementationClassLoader);
          waspImplementationClassLoader = null;
        }
      }
    } while (progress);
    if (null != waspImplementationClassLoader) {
      throw new ClassSpaceException("Unresolved reference to waspClassLoader");
    }
    // A slot still set here names a parent that never appeared, either missing or in a cycle. The
    // known ids are logged, and the first such entry ends initialization.
    for (int index = 0; index < classSpaces.length; ++index) {
      if (null != classSpaces[index]) {
        log.error("Unresolved parent of classspace " + classSpaces[index].getType() + ":" + classSpaces[index].getName());
        log.error("Known class spaces: ");
        Iterator keyIterator = knownClassSpaces.keySet().iterator();
        while (keyIterator.hasNext()) {
          log.error("   " + keyIterator.next());
        }
        throw new ClassSpaceException("Error during initialization: unresolved class spaces");
      }
    }
    return rootClassSpace;
  }

  public static void destroy() {
    knownClassSpaces = null;
    classSpaceHelperConfig = null;
  }

  /**
   * The exception is unchecked, since the method declares no throws.
   */
  public static ClassSpace getClassSpace( String classSpaceId ) {
    ClassSpace cs = (ClassSpace) knownClassSpaces.get(classSpaceId);
    if (null == cs) {
      throw new ClassSpaceNotFoundException(classSpaceId);
    }
    return cs;
  }

  /**
   * With no parent configured, falls back to the service default parent, and an error message then
   * names that default. The class path comes from the config's reference location.
   */
  public static ClassSpace addClassSpace( Configurable config ) throws ClassSpaceException, MalformedURLException {
    ClassSpaceConfig childConfig = (ClassSpaceConfig) config.narrow(cachedClassSpaceConfigClass == null ? (cachedClassSpaceConfigClass = loadClass("org.garnetor.wasp.config.ClassSpaceConfig")) : cachedClassSpaceConfigClass);
    String parent = childConfig.getParentClassSpace();
    ClassSpace parentClassSpace;
    if (null == parent) {
      parent = classSpaceHelperConfig.getServiceDefaultParentClassSpace();
      parentClassSpace = getServiceDefaultParentClassSpace();
    } else {
      parentClassSpace = (ClassSpace) knownClassSpaces.get(parent);
    }
    if (null == parentClassSpace) {
      throw new ClassSpaceException("Parent class space '" + parent + "' for class space '" + childConfig.getName() + "' wasn't found");
    } else {
      ClassSpace childClassSpace = new ClassSpace(parentClassSpace, childConfig);
      childClassSpace.init(null, knownClassSpaces);
      parentClassSpace.addChildClassSpace(childClassSpace);
      setClassPath(childClassSpace, config.getReferenceLocation());
      return childClassSpace;
    }
  }

  /**
   * Returns null for an unknown name. Otherwise the space loses its registry entry, its class path
   * is emptied, and it is detached from its parent. Registry entries for its children are left as
   * they are.
   */
  public static ClassSpace removeClassSpace( String name ) {
    ClassSpace space = (ClassSpace) knownClassSpaces.get(name);
    if (null == space) {
      return null;
    } else {
      knownClassSpaces.remove(name);
      space.setClassPath(new URL[0]);
      ClassSpace parent = space.getParentClassSpace();
      if (null != parent) {
        parent.removeChildClassSpace(space);
      }
      return space;
    }
  }

  public static ClassSpace getWaspClassSpace() {
    return getClassSpace(classSpaceHelperConfig.getWaspClassSpace());
  }

  public static ClassSpace getServiceDefaultParentClassSpace() {
    return (ClassSpace) knownClassSpaces.get(classSpaceHelperConfig.getServiceDefaultParentClassSpace());
  }

  /**
   * With a null name, the reference location is the key. The first call creates a child of the
   * service default parent, gives it that location's class path, and registers and names it by the
   * location. Later calls return that same instance.
   */
  public static ClassSpace getClassSpace( String classSpaceName, String referenceLocation ) throws MalformedURLException {
    if (null == classSpaceName) {
      ClassSpace serviceClassSpace = (ClassSpace) knownClassSpaces.get(referenceLocation);
      if (serviceClassSpace != null) {
        return serviceClassSpace;
      } else {
        serviceClassSpace = getServiceDefaultParentClassSpace().createChildClassSpace(referenceLocation, true);
        setClassPath(serviceClassSpace, referenceLocation);
        knownClassSpaces.put(referenceLocation, serviceClassSpace);
        serviceClassSpace.setName(referenceLocation);
        return serviceClassSpace;
      }
    } else {
      return getClassSpace(classSpaceName);
    }
  }

  private static void setClassPath( ClassSpace classSpace, String referenceLocation ) throws MalformedURLException {
    // The appended "/" keeps the last path segment when resolving. "file:/apps/svc/" gives
    // file:/apps/svc/WASP-INF/classes/, while without the slash the result would be
    // file:/apps/WASP-INF/classes/.
    URL classesURL = new URL(new URL(referenceLocation + "/"), "WASP-INF/classes/");
    classSpace.addClassPath(classesURL);
    if (referenceLocation.startsWith("file:")) {
      File libsFile = new File((new URL(referenceLocation + "/")).getFile(), "WASP-INF/lib");
      File jars[] = libsFile.listFiles(new LibFilenameFilter());
      // listFiles returns null when WASP-INF/lib is missing or unreadable, so only the classes
      // directory is added.
      if (null == jars) {
        return;
      }
      for (int index = 0; index < jars.length; ++index) {
        classSpace.addClassPath(jars[index].toURL());
      }
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, an Error, so callers need no checked
   * handling.
   */
  static Class loadClass( String className ) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
