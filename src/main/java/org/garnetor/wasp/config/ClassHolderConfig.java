package org.garnetor.wasp.config;

/**
 * An entry that names a class.
 */
public interface ClassHolderConfig {

    String getClassName();
}
