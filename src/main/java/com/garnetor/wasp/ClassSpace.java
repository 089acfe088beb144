package com.garnetor.wasp;

import com.garnetor.wasp.classloader.WaspClassLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.garnetor.wasp.config.ClassSpaceConfig;

/**
 * A named node of the tree of class loaders. A space loads from its own class path and then from
 * its parent space; the root, or a space given a loader from outside, uses that loader.
 */
public class ClassSpace
{
  private String name;
  private ClassSpace parent;
  private ClassSpaceConfig config;
  private List children = new ArrayList();
  private ClassLoader classLoader;

  public ClassSpace( ClassSpace parent, ClassSpaceConfig config ) {
    this.parent = parent;
    this.config = config;
    if (null != config) {
      name = config.getName();
    }
  }

  /**
   * Registers this space in knownClassSpaces under its name, prefixed by parentPrefix and a dot
   * when one is given, and builds the class spaces nested in its configuration.
   */
  public void init( String parentPrefix, Map knownClassSpaces ) throws ClassSpaceException, MalformedURLException {
    String id = null == parentPrefix ? name : parentPrefix + '.' + name;
    knownClassSpaces.put(id, this);
    ClassSpaceConfig[] childConfigs = null == config ? null : config.getChildClassSpaces();
    if (null == childConfigs) {
      return;
    }
    for (int index = 0; index < childConfigs.length; ++index) {
      ClassSpace child = new ClassSpace(this, childConfigs[index]);
      child.init(id, knownClassSpaces);
      addChildClassSpace(child);
    }
  }

  public synchronized ClassLoader getClassLoader() {
    if (null == classLoader) {
      classLoader = new WaspClassLoader(new URL[0], parentClassLoader());
    }
    return classLoader;
  }

  public synchronized void setClassLoader( ClassLoader classLoader ) {
    this.classLoader = classLoader;
  }

  private ClassLoader parentClassLoader() {
    return null == parent ? ClassSpace.class.getClassLoader() : parent.getClassLoader();
  }

  public synchronized void addClassPath( URL url ) {
    ClassLoader loader = getClassLoader();
    if (loader instanceof WaspClassLoader) {
      ((WaspClassLoader) loader).addURL(url);
    } else {
      classLoader = new WaspClassLoader(new URL[] {url}, loader);
    }
  }

  /**
   * Replaces the class path; classes loaded before stay with the old loader.
   */
  public synchronized void setClassPath( URL[] urls ) {
    classLoader = new WaspClassLoader(urls, parentClassLoader());
  }

  public synchronized void addChildClassSpace( ClassSpace child ) {
    children.add(child);
  }

  public synchronized void removeChildClassSpace( ClassSpace child ) {
    children.remove(child);
  }

  public ClassSpace getParentClassSpace() {
    return parent;
  }

  public ClassSpace createChildClassSpace( String name, boolean temporary ) throws MalformedURLException {
    ClassSpace child = new ClassSpace(this, null);
    child.setName(name);
    addChildClassSpace(child);
    return child;
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  /**
   * A new instance of the class, made by its no-argument constructor, or null when the class
   * does not implement the interface as this space sees it.
   */
  public Object createInstance( Class iface, String className ) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
    Class c = getClass(iface, className);
    return null == c ? null : c.newInstance();
  }

  /**
   * The class loaded in this space, or null when it does not implement the interface.
   */
  public Class getClass( Class iface, String className ) throws ClassNotFoundException {
    Class c = Class.forName(className, true, getClassLoader());
    return iface.isAssignableFrom(c) ? c : null;
  }
}
