package org.garnetor.wasp;

import org.garnetor.config.Configurable;

/**
 * A part of the runtime named by a module entry of the configuration. ModuleRepository loads
 * every module with its entry, then initialises them all, and destroys them at shutdown.
 */
public interface Module {

    void load(Configurable config) throws WaspInternalException;

    void init() throws WaspInternalException;

    void destroy();
}
