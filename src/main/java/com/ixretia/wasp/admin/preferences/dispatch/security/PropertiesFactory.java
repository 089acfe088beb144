/*
 * Lets one helper create and read Property objects for several configuration types, each passed
 * untyped as Object.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import org.garnetor.wasp.config.Property;

/**
 * {@link org.garnetor.wasp.config.Property} instances factory.
 */

public interface PropertiesFactory {

  public Property createProperty(Object conf, String name, String value);
  public Property[] getProperties(Object conf);
}
