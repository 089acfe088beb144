package com.garnetor.wasp;

import org.garnetor.wasp.Context;

/**
 * The runtime's way to register its named instances in Context.
 */
public class InitialReferencesRegistrar {

    public static void addInitialReference(String name, Object instance) {
        Context.register(name, instance);
    }
}
