package org.garnetor.wasp;

import java.util.Map;

/**
 * The runtime as a whole: Context creates one implementation on first use, boots it with the
 * start arguments and the two class loaders, and shuts it down.
 */
public abstract class Wasp {

    public Wasp() {
    }

    public abstract void boot(Map initialArguments, ClassLoader ifaceClassLoader, ClassLoader implClassLoader)
            throws WaspInternalException;

    public abstract void shutdown();
}
