/*
 * Keeps two maps, from configured protocol names to handler classes and back, and hands out a new
 * handler instance per lookup. load builds both maps from the top-level "protocol" entries of the
 * Configurator. For each entry it resolves the named class space, creates one handler to confirm
 * that it is accessible, and records its class; a bad entry is logged and skipped. It then reads
 * the required default protocol and registers this repository as an initial reference. The
 * register, unregister and default methods edit the same maps afterwards, so load must run first
 * because it creates them.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.ProtocolHandler;
import org.garnetor.wasp.UnknownProtocolException;
import org.garnetor.wasp.config.ProtocolConfig;
import org.garnetor.wasp.config.ProtocolRepositoryConfig;

public class ProtocolRepository
    implements org.garnetor.wasp.ProtocolRepository, Module
{
    private static final Category cat = Category.getCategory("com.garnetor.wasp.ProtocolRepository");

    //keys are names (defined in the config file) values are classes
    Map protocolHandlers;

    //keys are classes, values are names (defined in the config file)
    Map protocolHandlerNames;

    private String defaultProtocol;

    /**
     * A null protocol selects defaultProtocol; an unmapped name throws UnknownProtocolException,
     * and any failure creating the instance is wrapped in RuntimeWrappedException, so every call
     * returns a fresh handler or throws.
     */
    public ProtocolHandler getProtocolHandler(String protocol)
        throws UnknownProtocolException
    {
        Class ret;

        if (protocol == null)
        {
            ret = (Class) protocolHandlers.get(defaultProtocol);
        }
        else
        {
            ret = (Class) protocolHandlers.get(protocol);
        }

        if (ret == null)
            throw new UnknownProtocolException();

        try
        {
            return (ProtocolHandler) ret.newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeWrappedException(e);
        }
    }


    public void load(Configurable config)
    {
        protocolHandlers = new HashMap();
        protocolHandlerNames = new HashMap();
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");

        Configurable[] protocols = configurator.getTopEntries("protocol");

        for (int i = 0; i < protocols.length; i++)
        {
            // The ProtocolConfig class is loaded on first use and cached in a static field; later
            // entries reuse it.
            ProtocolConfig pcfg = (ProtocolConfig) protocols[i].narrow(protocolConfigClass == null ? (protocolConfigClass = loadClass("org.garnetor.wasp.config.ProtocolConfig")) : protocolConfigClass);

            String protocolHandlerKey = pcfg.getName();

            String protocolHandlerClassName = pcfg.getHandler();

            String protocolHandlerClassSpaceName = pcfg.getClassSpace();

            // A missing or unknown class space aborts the whole load with a RuntimeException,
            // whereas a failure while creating the handler below is only logged and that entry is
            // skipped.
            if (protocolHandlerClassSpaceName == null)
                throw new RuntimeException("Config file does not contain class space for protocolHandler " + protocolHandlerKey);

            ClassSpace protocolHandlerClassSpace = ClassSpaceHelper.getClassSpace(protocolHandlerClassSpaceName);
            if (protocolHandlerClassSpace == null)
                throw new RuntimeException("Could not find class space '" + protocolHandlerClassSpaceName + "' for protocolHandler " + protocolHandlerKey);

            try
            {
                // This instance only proves the handler can be created; it is discarded, and only
                // the class is stored. A null result is logged and nothing is recorded.
                ProtocolHandler m = (ProtocolHandler) protocolHandlerClassSpace.createInstance(protocolHandlerInterfaceClass == null ? (protocolHandlerInterfaceClass = loadClass("org.garnetor.wasp.ProtocolHandler")) : protocolHandlerInterfaceClass, protocolHandlerClassName);
                if (m == null)
                    cat.error("Could not access protocolHandler " + protocolHandlerClassName + " in class space " + protocolHandlerClassSpaceName);
                else
                {
                    Class protocolHandlerClass = protocolHandlerClassSpace.getClass(protocolHandlerInterfaceClass == null ? (protocolHandlerInterfaceClass = loadClass("org.garnetor.wasp.ProtocolHandler")) : protocolHandlerInterfaceClass, protocolHandlerClassName);
                    protocolHandlers.put(protocolHandlerKey, protocolHandlerClass);
                    // If two names map to the same class, the later put replaces the reverse
                    // entry, so getProtocolHandlerName returns the last name loaded.
                    protocolHandlerNames.put(protocolHandlerClass, protocolHandlerKey);
                }
            }
            catch (Exception e)
            {
                cat.error("Exception in protocolHandler " + protocolHandlerKey + ", protocolHandler " + protocolHandlerClassName + ", class space " + protocolHandlerClassSpaceName + " : ", e);
            }
        }

        ProtocolRepositoryConfig pc = (ProtocolRepositoryConfig) config.narrow(repositoryConfigClass == null ? (repositoryConfigClass = loadClass("org.garnetor.wasp.config.ProtocolRepositoryConfig")) : repositoryConfigClass);

        // Read after the handlers are loaded, so the containment check below sees every entry that
        // loaded.
        defaultProtocol = pc.getDefaultProtocol();

        //default protocol must be specified
        if (defaultProtocol == null)
        {
            cat.error("Property 'defaultProtocol' MUST BE specified in the Protocol Repository configuration");
            throw new RuntimeException("Property 'defaultProtocol' MUST BE specified in the Protocol Repository configuration");
        }

        //default protocol not found among the loaded handlers
        if (!protocolHandlers.containsKey(defaultProtocol))
        {
            // A default that names no loaded handler is only logged at info level;
            // getProtocolHandler(null) would then throw UnknownProtocolException.
            cat.info("Invalid default protocol specified");
        }

        //make available this repository
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.ProtocolRepository", this);
    }

    public void init()
    {
    }

    public void destroy()
    {
    }

    //registers a protocol handler class under the given name
    public String registerProtocol(String name, Class protoHandlerClass)
    {
        // Duplicate names are rejected; the returned value is simply the name passed in.
        if (protocolHandlers.containsKey(name))
            throw new IllegalArgumentException("protocol already registered: " + name);

        protocolHandlers.put(name, protoHandlerClass);
        protocolHandlerNames.put(protoHandlerClass, name);
        return name;
    }

    public void unregisterProtocol(String subscriptionId)
    {
        if (!protocolHandlers.containsKey(subscriptionId))
            throw new IllegalArgumentException("protocol not registered: " + subscriptionId);
        // The class removed under the name is then used to drop the matching reverse entry.
        Object removed = protocolHandlers.remove(subscriptionId);
        protocolHandlerNames.remove(removed);
    }

    public void setDefaultProtocol(String name)
    {
        // Only a name already present in protocolHandlers can become the default.
        if (!protocolHandlers.containsKey(name))
            throw new IllegalArgumentException("protocol not registered: " + name);
        defaultProtocol = name;
    }

    public String getDefaultProtocol()
    {
        return defaultProtocol;
    }

    public String getProtocolHandlerName(ProtocolHandler handler)
    {
        // Matching uses the exact runtime class, so an instance of a subclass of a registered
        // handler class finds no name and throws.
        String name = (String) protocolHandlerNames.get(handler.getClass());
        if (name == null)
            throw new IllegalArgumentException("protocol name not found for: " + handler.getClass());
        return name;
    }

    //resolves a class by name for the lazily cached class fields below
    static Class loadClass(String className)
    {
        try
        {
            // A ClassNotFoundException becomes NoClassDefFoundError, so load stops on a missing
            // class rather than skipping an entry.
            return Class.forName(className);
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Null until first needed, then filled in by the conditional expressions in load.
     */
    static Class protocolConfigClass;
    static Class protocolHandlerInterfaceClass;
    static Class repositoryConfigClass;
}
