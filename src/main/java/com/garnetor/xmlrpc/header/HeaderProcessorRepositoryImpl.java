/*
 * Keeps header processor instances by name and declarations by name, each declaration holding four
 * chains, one per direction, that list instance names in run order with the headers each
 * understands. load registers the repository as an initial reference, creates the instances of the
 * HeaderInstance entries and builds the chains of the Headers entries; code can add more instances
 * under generated names. Chains hold names only and look each instance up when asked or run, so
 * removing an instance leaves its name in the chains. The instances map, the declarations map and
 * each chain are guarded by their own locks.
 */
package com.garnetor.xmlrpc.header;

import com.garnetor.debug.Category;
import com.garnetor.wasp.ClassSpaceHelper;
import com.garnetor.wasp.InitialReferencesRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.xmlrpc.Message;
import org.garnetor.xmlrpc.config.HPRepositoryConfig;
import org.garnetor.xmlrpc.config.HeaderInstanceConfig;
import org.garnetor.xmlrpc.config.HeadersConfig;
import org.garnetor.xmlrpc.header.HeaderProcessingException;
import org.garnetor.xmlrpc.header.HeaderProcessor;
import org.garnetor.xmlrpc.header.HeaderProcessorChain;
import org.garnetor.xmlrpc.header.HeaderProcessorRepository;

/**
 * The header processors: named instances (the "HeaderInstance" entries and those registered in
 * code) and named declarations (the "Headers" entries), each with one chain per direction that
 * names the instances it runs and the headers they understand. A module, registered in Context.
 */
public class HeaderProcessorRepositoryImpl implements HeaderProcessorRepository, Module {
    private static final Category cat = Category.getCategory(HeaderProcessorRepositoryImpl.class.getName());

    /**
     * Instance name to HeaderProcessor; a new entry under an existing name replaces the old
     * processor.
     */
    private Map instances = new HashMap();
    /** Declaration name to its chains, indexed by direction - 1. */
    private Map declarations = new HashMap();
    /**
     * The declaration used when a chain is asked for with a null name.
     */
    private String defaultHeaders;
    /**
     * Counter behind the generated names of addHPInstance; destroy doesn't reset it.
     */
    private int registered;

    /** The processors of one direction of a declaration, by instance name. */
    class Chain implements HeaderProcessorChain {
        /**
         * names and understood are parallel lists: index i of understood holds the QName[] of the
         * instance at index i of names, and every add and remove changes both at the same index.
         */
        List names = new ArrayList();
        List understood = new ArrayList();
        /**
         * True when any header added to this chain, or any chain it imported, was declared to need
         * the body.
         */
        boolean needsBody;

        public synchronized int getCount() {
            return names.size();
        }

        public synchronized QName[] getUnderstandHeaders(int i) {
            return (QName[]) understood.get(i);
        }

        /**
         * Null when no instance is registered under the name at that index, e.g. after
         * removeHPInstance.
         */
        public synchronized HeaderProcessor getHeaderProcessor(int i) {
            synchronized (instances) {
                return (HeaderProcessor) instances.get(names.get(i));
            }
        }

        public boolean needsBody() {
            return needsBody;
        }

        /** Runs each processor in order; without allOrNone a failing one is logged and skipped. */
        public void process(Message message, int direction, boolean allOrNone) throws HeaderProcessingException {
            // The names are copied under the chain lock and the processors run outside it, so a
            // change to the chain during a run doesn't affect that run.
            Object[] chainNames;
            synchronized (this) {
                chainNames = names.toArray();
            }
            for (int i = 0; i < chainNames.length; i++) {
                HeaderProcessor processor;
                synchronized (instances) {
                    processor = (HeaderProcessor) instances.get(chainNames[i]);
                }
                // A missing instance throws before the try below, so it ends the run even when
                // allOrNone is false.
                if (processor == null) {
                    throw new HeaderProcessingException("No header processor " + chainNames[i]);
                }
                try {
                    switch (direction) {
                    case DIRECTION_IN:
                        processor.processInput(message);
                        break;
                    case DIRECTION_OUT:
                        processor.processOutput(message);
                        break;
                    case DIRECTION_IN_FAULT:
                        processor.processInputFault(message);
                        break;
                    // Any direction other than the three above runs the output fault handler.
                    default:
                        processor.processOutputFault(message);
                    }
                } catch (HeaderProcessingException e) {
                    // With allOrNone the first failure stops the run and the later processors are
                    // skipped; otherwise the error is logged and the next one runs.
                    if (allOrNone) {
                        throw e;
                    }
                    cat.error("Header processor " + chainNames[i] + " failed", e);
                }
            }
        }
    }

    /**
     * The entries are read from the Configurator in Context; a null list of entries adds nothing.
     */
    public void load(Configurable config) {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.xmlrpc.header.HeaderProcessorRepository", this);
        defaultHeaders = ((HPRepositoryConfig) config.narrow(HPRepositoryConfig.class)).getDefaultHeaders();
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        Configurable[] entries = configurator.getTopEntries("HeaderInstance");
        for (int i = 0; entries != null && i < entries.length; i++) {
            addHeaderProcessor(entries[i]);
        }
        entries = configurator.getTopEntries("Headers");
        for (int i = 0; entries != null && i < entries.length; i++) {
            addHeaderProcessorDeclaration(entries[i]);
        }
    }

    public void init() {
    }

    /**
     * Chains handed out earlier stay usable but no longer resolve any instance, since the instance
     * map is empty.
     */
    public void destroy() {
        instances.clear();
        declarations.clear();
    }

    // ---------------------------------------------------------------- chains

    private Chain getChain(String name, int direction) {
        // A null name means the default declaration; with no default there is no chain and null is
        // returned.
        if (name == null) {
            name = defaultHeaders;
            if (name == null) {
                return null;
            }
        }
        synchronized (declarations) {
            Chain[] chains = (Chain[]) declarations.get(name);
            // An unknown name gets four empty chains stored under it, so asking for it declares
            // it; e.g. importing a name not yet added copies nothing.
            if (chains == null) {
                chains = new Chain[] { new Chain(), new Chain(), new Chain(), new Chain() };
                declarations.put(name, chains);
            }
            // direction must be 1 to 4, else the index fails; addHeaderProcessorDeclaration pairs
            // 1 to 4 with the in, out, in-fault and out-fault headers.
            return chains[direction - 1];
        }
    }

    public HeaderProcessorChain getIncomingHeaderProcessors(String name) {
        return getChain(name, HeaderProcessorChain.DIRECTION_IN);
    }

    public HeaderProcessorChain getOutgoingHeaderProcessors(String name) {
        return getChain(name, HeaderProcessorChain.DIRECTION_OUT);
    }

    public HeaderProcessorChain getInputFaultHeaderProcessors(String name) {
        return getChain(name, HeaderProcessorChain.DIRECTION_IN_FAULT);
    }

    public HeaderProcessorChain getOutputFaultHeaderProcessors(String name) {
        return getChain(name, HeaderProcessorChain.DIRECTION_OUT_FAULT);
    }

    public void addHeaderProcessor(HeaderProcessorChain chain, String name, QName[] understoodHeaders) {
        // Appends, since the position is the chain's current count.
        addHeaderProcessor(chain, name, understoodHeaders, chain.getCount());
    }

    /**
     * The chain must be one this repository handed out, else the cast fails; position runs from 0
     * to the count, and a null list of understood headers is stored as an empty array.
     */
    public void addHeaderProcessor(HeaderProcessorChain chain, String name, QName[] understoodHeaders, int position) {
        Chain c = (Chain) chain;
        synchronized (c) {
            c.names.add(position, name);
            c.understood.add(position, understoodHeaders == null ? new QName[0] : understoodHeaders);
        }
    }

    public static void removeHeaderProcessor(HeaderProcessorChain chain, String name) {
        Chain c = (Chain) chain;
        synchronized (c) {
            // Only the first entry with the name goes; a name that is in the chain twice, e.g.
            // through imports, keeps its other entry.
            int i = c.names.indexOf(name);
            if (i >= 0) {
                c.names.remove(i);
                c.understood.remove(i);
            }
        }
    }

    public static String[] getHeaderProcessors(HeaderProcessorChain chain) {
        Chain c = (Chain) chain;
        synchronized (c) {
            // Returns a new array, so changing it leaves the chain as is.
            return (String[]) c.names.toArray(new String[0]);
        }
    }

    // ---------------------------------------------------------------- instances

    /** Creates the header processor of a "HeaderInstance" entry. */
    public void addHeaderProcessor(Configurable entry) {
        HeaderInstanceConfig config = (HeaderInstanceConfig) entry.narrow(HeaderInstanceConfig.class);
        try {
            // The instance comes from the entry's class space and must be a HeaderProcessor; a
            // null result is turned into an exception so it is logged like any other failure.
            Object processor = ClassSpaceHelper.getClassSpace(config.getClassSpaceName(), entry.getReferenceLocation())
                .createInstance(HeaderProcessor.class, config.getClassName());
            if (processor == null) {
                throw new ClassCastException(config.getClassName() + " is not a HeaderProcessor");
            }
            synchronized (instances) {
                instances.put(config.getName(), processor);
            }
        } catch (Exception e) {
            // Failures are logged, not thrown, so one bad entry doesn't stop load from adding the
            // rest.
            cat.error("Cannot create header processor " + config.getName(), e);
        }
    }

    public void removeHeaderProcessor(String name) {
        // Removes the instance only; chains naming it then fail in process with "No header
        // processor".
        removeHPInstance(name);
    }

    /** Registers a header processor; returns its name. */
    public String addHPInstance(HeaderProcessor instance) {
        synchronized (instances) {
            // Names run registeredHeaderProcessor1, registeredHeaderProcessor2 and so on, counted
            // under the instances lock.
            String name = "registeredHeaderProcessor" + (++registered);
            instances.put(name, instance);
            return name;
        }
    }

    public void removeHPInstance(String name) {
        synchronized (instances) {
            instances.remove(name);
        }
    }

    // ---------------------------------------------------------------- declarations

    /**
     * Adds a "Headers" entry: the chains of the declarations it imports, then its own headers.
     */
    public void addHeaderProcessorDeclaration(Configurable entry) {
        HeadersConfig config = (HeadersConfig) entry.narrow(HeadersConfig.class);
        synchronized (declarations) {
            // Dropping the old chains first makes a re-added declaration start empty instead of
            // appending to what it had.
            declarations.remove(config.getName());
            HeadersConfig.Import[] imports = config.getImports();
            HeadersConfig.Headers[] headers = { config.getInHeaders(), config.getOutHeaders(),
                config.getInFaultHeaders(), config.getOutFaultHeaders() };
            for (int direction = 1; direction <= 4; direction++) {
                Chain chain = getChain(config.getName(), direction);
                for (int i = 0; imports != null && i < imports.length; i++) {
                    // Imports are copied as they stand now, so later changes to the imported
                    // declaration don't reach this one; the lock order is this chain, then the
                    // imported one.
                    Chain imported = getChain(imports[i].getRef(), direction);
                    synchronized (chain) {
                        synchronized (imported) {
                            chain.names.addAll(imported.names);
                            chain.understood.addAll(imported.understood);
                            chain.needsBody |= imported.needsBody;
                        }
                    }
                }
                // A direction without headers keeps only its imported entries.
                HeadersConfig.Header[] list = headers[direction - 1] == null ? null : headers[direction - 1].getHeaders();
                for (int i = 0; list != null && i < list.length; i++) {
                    HeadersConfig.MessageHeader[] understood = list[i].getUnderstandHeaders() == null ? null
                        : list[i].getUnderstandHeaders().getMessageHeaders();
                    QName[] names = new QName[understood == null ? 0 : understood.length];
                    for (int j = 0; j < names.length; j++) {
                        names[j] = understood[j].getName();
                    }
                    addHeaderProcessor(chain, list[i].getInstance(), names);
                    // Set by the header's own needsBody flag, where null counts as false.
                    chain.needsBody |= Boolean.TRUE.equals(list[i].getNeedsBody());
                }
            }
        }
    }

    /**
     * A later getChain with this name creates empty chains again.
     */
    public void removeHeaderProcessorDeclaration(String name) {
        synchronized (declarations) {
            declarations.remove(name);
        }
    }
}
