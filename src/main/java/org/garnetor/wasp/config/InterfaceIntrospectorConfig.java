package org.garnetor.wasp.config;

/**
 * Classes left out of the exported interfaces, and interfaces exported as others.
 */
public interface InterfaceIntrospectorConfig {

    ClassName[] getExcludes();

    InterfaceMapping[] getRemaps();

    /**
     * A class name; a trailing * matches every name with that prefix.
     */
    public interface ClassName {

        String getClassName();
    }

    public interface InterfaceMapping {

        String getFromClassName();

        String getToClassName();
    }
}
