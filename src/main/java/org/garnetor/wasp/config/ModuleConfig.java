package org.garnetor.wasp.config;

/**
 * A module entry: its name, the class that loads it and the class space that class comes from.
 */
public interface ModuleConfig {

    String getName();

    String getLoader();

    String getClassSpace();
}
