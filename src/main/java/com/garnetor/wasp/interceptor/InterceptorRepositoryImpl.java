/*
 * Builds the interceptors and interceptor chains described by the configuration and keeps them by
 * name for lookup at runtime. load registers the repository as an initial reference, then makes
 * every interceptor entry before any chain entry, logging and skipping each entry that fails.
 * Interceptors are created in their class space and loaded with their own entry before they are
 * registered; chains are filled with interceptor names and direction bits before they are stored.
 * Every access to the two maps happens under the instance's lock, and getChain creates an empty
 * default chain for an unknown id.
 */
package com.garnetor.wasp.interceptor;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.config.InterceptorChainConfig;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.InterceptorRepository;

/**
 * The module that keeps the runtime's interceptors and interceptor chains; it registers itself as
 * org.garnetor.wasp.InterceptorRepository.
 */
public class InterceptorRepositoryImpl implements InterceptorRepository, Module
{
    /**
     * Receives the per-entry errors logged by load.
     */
    private static final Category log = Category.getCategory(InterceptorRepositoryImpl.class.getName());

    /**
     * Interceptors by entry name; chains by chain name, or by an id first asked for through
     * getChain.
     */
    private Map interceptors = new HashMap();
    private Map chains = new HashMap();

    /**
     * Registers the repository and adds the interceptors, then the chains, of the configuration
     * loaded so far.
     */
    public void load(Configurable config)
    {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.InterceptorRepository", this);
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        String[] types = {"interceptor", "InterceptorChain"};
        for (int t = 0; t < types.length; t++)
        {
            // A null result is treated as having no entries.
            Configurable[] entries = configurator.getTopEntries(types[t]);
            for (int i = 0; entries != null && i < entries.length; i++)
            {
                try
                {
                    // t picks the kind: index 0 of types holds the interceptor entries and index 1
                    // the chain entries.
                    if (t == 0)
                    {
                        addInterceptor(entries[i]);
                    }
                    else
                    {
                        addChain(entries[i]);
                    }
                }
                catch (Exception e)
                {
                    // One bad entry is logged and the loop goes on with the next.
                    log.error("Error in " + types[t] + " " + entries[i].getName(), e);
                }
            }
        }
    }

    public void init()
    {
    }

    /**
     * Destroys the interceptors and forgets them and the chains.
     */
    public synchronized void destroy()
    {
        // Works on a snapshot of the values; an exception from one destroy stops the loop before
        // the maps are cleared.
        Object[] all = interceptors.values().toArray();
        for (int i = 0; i < all.length; i++)
        {
            ((Interceptor) all[i]).destroy();
        }
        interceptors.clear();
        chains.clear();
    }

    public synchronized void addInterceptor(String name, Interceptor interceptor)
    {
        // An interceptor already under the name is replaced without being destroyed.
        interceptors.put(name, interceptor);
    }

    /**
     * Makes the interceptor named by the entry in its class space, loads it with the entry and
     * registers it under the entry's name.
     */
    public void addInterceptor(Configurable config) throws Exception
    {
        // Interceptor entries are read through the chain entry view for their name, class name and
        // class space.
        InterceptorChainConfig view = (InterceptorChainConfig) config.narrow(InterceptorChainConfig.class);
        Interceptor interceptor = (Interceptor) classSpace(view, config).createInstance(Interceptor.class, view.getClassName());
        if (interceptor == null)
        {
            // A null from createInstance is reported as a ClassCastException naming the class.
            throw new ClassCastException(view.getClassName() + " is not an interceptor");
        }
        // Loading comes before registration, so an interceptor whose load throws is never
        // registered.
        interceptor.load(config);
        addInterceptor(view.getName(), interceptor);
    }

    public synchronized void removeInterceptor(String name)
    {
        interceptors.remove(name);
    }

    public synchronized Collection getInterceptorNames()
    {
        // Returns a copy, so callers can iterate while names are added or removed.
        return new ArrayList(interceptors.keySet());
    }

    /**
     * Makes the chain of the entry's class (TransportInterceptorChainImpl when none is named) and
     * adds its interceptors: direction 1 for incoming messages, 2 for outgoing, 3 for both.
     */
    public void addChain(Configurable config) throws Exception
    {
        InterceptorChainConfig view = (InterceptorChainConfig) config.narrow(InterceptorChainConfig.class);
        String className = view.getClassName() == null ? TransportInterceptorChainImpl.class.getName() : view.getClassName();
        InterceptorChain chain = (InterceptorChain) classSpace(view, config).createInstance(InterceptorChain.class, className);
        if (chain == null)
        {
            throw new ClassCastException(className + " is not an interceptor chain");
        }
        InterceptorChainConfig.InterceptorConfig[] entries = view.getInterceptors();
        for (int i = 0; i < entries.length; i++)
        {
            // For example, in true and out false gives 1, both true gives 3, and neither gives 0.
            chain.add(entries[i].getInstanceName(), (entries[i].getIn() ? 1 : 0) | (entries[i].getOut() ? 2 : 0));
        }
        // The chain is stored only once it is filled, replacing any chain of the same name.
        synchronized (this)
        {
            chains.put(view.getName(), chain);
        }
    }

    public synchronized void removeChain(String name)
    {
        chains.remove(name);
    }

    private static ClassSpace classSpace(InterceptorChainConfig view, Configurable config) throws Exception
    {
        // The entry's reference location is passed along with the class space name to resolve the
        // class space.
        return ClassSpaceHelper.getClassSpace(view.getClassSpaceName(), config.getReferenceLocation());
    }

    public synchronized Interceptor getInterceptor(String name)
    {
        return (Interceptor) interceptors.get(name);
    }

    public synchronized InterceptorChain getChain(String id)
    {
        if (id == null)
        {
            // A null id has no chain, and nothing is created.
            return null;
        }
        InterceptorChain chain = (InterceptorChain) chains.get(id);
        if (chain == null)
        {
            // An unknown id gets an empty default chain, which is stored so later calls with that
            // id return the same instance until addChain or removeChain replaces it.
            chain = new TransportInterceptorChainImpl();
            chains.put(id, chain);
        }
        return chain;
    }
}
