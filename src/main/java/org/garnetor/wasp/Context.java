package org.garnetor.wasp;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.util.RuntimeWrappedException;

/**
 * The registry of the runtime's named instances. The first lookup starts the runtime: the Wasp
 * class named by the system property org.garnetor.wasp.Wasp (com.garnetor.wasp.WaspImpl when
 * unset) is booted with the arguments of the same-named system properties and the application
 * class loader. Lookups made while it boots see what is registered so far.
 */
public class Context {

    /** The start arguments read from system properties. */
    private static final String[] ARGUMENTS = {
        "wasp.location", "wasp.config.location", "wasp.configurator.class", "wasp.config.include",
        "garnetor.debug.level", "garnetor.debug.logger"
    };

    private static final Map instances = new HashMap();

    private static volatile Wasp wasp;

    private static boolean booting;

    private Context() {
    }

    /**
     * The instance registered under the name.
     *
     * @throws InstanceNotFoundException when none is (isRegistered tells beforehand)
     */
    public static Object getInstance(String name) {
        if (wasp == null) {
            start();
        }
        synchronized (instances) {
            if (!instances.containsKey(name)) {
                throw new InstanceNotFoundException(name);
            }
            return instances.get(name);
        }
    }

    /**
     * The instance registered under the name of the class.
     */
    public static Object getInstance(Class c) {
        return getInstance(c.getName());
    }

    public static boolean isRegistered(String name) {
        synchronized (instances) {
            return instances.containsKey(name);
        }
    }

    /**
     * Registers an instance under the name (com.garnetor.wasp.InitialReferencesRegistrar).
     */
    public static void register(String name, Object instance) {
        synchronized (instances) {
            instances.put(name, instance);
        }
    }

    /**
     * Boots the runtime once; the booting thread passes through, others wait for the end. A
     * failed boot leaves nothing registered and is tried again on the next lookup.
     */
    private static synchronized void start() {
        if (wasp != null || booting) {
            return;
        }
        booting = true;
        try {
            Map args = new HashMap();
            for (int i = 0; i < ARGUMENTS.length; i++) {
                String value = System.getProperty(ARGUMENTS[i]);
                if (value != null) {
                    args.put(ARGUMENTS[i], value);
                }
            }
            if (!args.containsKey("wasp.configurator.class")) {
                args.put("wasp.configurator.class", "com.garnetor.config.xml.XMLConfigurator");
            }
            ClassLoader loader = ClassLoader.getSystemClassLoader();
            String waspClass = System.getProperty("org.garnetor.wasp.Wasp", "com.garnetor.wasp.WaspImpl");
            Wasp w = (Wasp) Class.forName(waspClass, true, loader).getDeclaredConstructor().newInstance();
            w.boot(args, loader, loader);
            wasp = w;
        } catch (WaspInternalException e) {
            clear();
            throw new RuntimeWrappedException(e.getMessage(), e);
        } catch (RuntimeException e) {
            clear();
            throw e;
        } catch (Exception e) {
            clear();
            throw new RuntimeWrappedException(e);
        } finally {
            booting = false;
        }
    }

    private static void clear() {
        synchronized (instances) {
            instances.clear();
        }
    }
}
