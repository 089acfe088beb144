/*
 * Keeps a registry of encoding handlers: for each encoding id and encoding URI it holds one pool
 * of tokenizers and one pool of token writers. load() registers the repository and reads every
 * top-level "encoding" configuration entry through loadEncoding(). loadEncoding() turns each
 * configured instance into an EncodingRecord, whose pools create handlers through a factory.
 * Callers borrow and return handlers through the get/release methods, which all resolve the record
 * with getEncodingRecord(). A null id falls back to the default id, and a null URI to the default
 * URI, both read at the end of load(); addEncoding() and removeEncoding() clear the cached default
 * lookups.
 */
package com.garnetor.wasp;

import com.garnetor.debug.Category;
import com.garnetor.util.Pool;
import com.garnetor.wasp.serialization.SerializationRepository;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.config.ClassHolderConfig;
import org.garnetor.wasp.config.EncodingConfig;
import org.garnetor.wasp.config.EncodingRepositoryConfig;
import org.garnetor.xmlrpc.encoding.EncodingTokenWriter;
import org.garnetor.xmlrpc.encoding.EncodingTokenizer;
import org.garnetor.xmlrpc.encoding.NoSuchEncodingException;

public class EncodingRepository implements org.garnetor.xmlrpc.encoding.EncodingRepository,Module
{
    /**
     * Logger for lookup failures, per-encoding load errors and missing tokenizer or writer
     * declarations.
     */
    private static final Category cat = Category.getCategory (EncodingRepository.class.getName());
    /**
     * Fetched when the instance is created; loadEncoding() uses it to turn ClassHolderConfig
     * entries into the Configurable handed to each pooled handler's init().
     */
    Configurator configurator = (Configurator) Context.getInstance ("org.garnetor.config.Configurator");

    /**
     * The hashMap with encoding record for tokenizers and token writers.
     * The keys of the map are the encoding ids (String typed).
     * The values of the map are also maps with encoding record
     * for the specified encoding.
     * The key in the value maps is the encoding uri (String typed).
     * The values of these maps are EncodingRecord objects.
     */
    private HashMap encodingIdToEncodingMap = new HashMap(47, 0.75f);

    /**
     * Filled from encodingIdToEncodingMap on the first lookup with a null id and reused until
     * addEncoding() or removeEncoding() resets it.
     */
    private Map defaultEncodingMap;
    /**
     * The record for the SOAP encoding URI inside the default id's map; it is filled lazily and
     * cleared together with defaultEncodingMap.
     */
    private EncodingRecord defaultEncodingRecord;
    /**
     * Encoding id used when a caller passes a null id; it is read from EncodingRepositoryConfig
     * only after all encodings are loaded.
     */
    private String defaultEncodingId;
    /**
     * Encoding URI used when a caller passes a null URI; it stays null until load() finishes.
     */
    private String defaultEncoding;

    /**
     * Resolves the id to its URI map, then the URI to its record. Example: (null, null) takes the
     * URI from defaultEncoding and the map from defaultEncodingId, then looks the URI up in that
     * map. Any failure is logged and rethrown as NoSuchEncodingException.
     */
    private EncodingRecord getEncodingRecord (String encodingId, String encodingURI)
                                             throws NoSuchEncodingException
    {
        try
        {
            if (encodingURI == null)
                encodingURI = defaultEncoding;

            Map encodingMap;
            EncodingRecord r = null;

            // An explicit id is never cached; each call does a fresh map lookup.
            if (encodingId != null)
            {
                encodingMap = (Map) encodingIdToEncodingMap.get (encodingId);

                if (encodingMap == null)
                    throw new NoSuchEncodingException ("Encoding with id " + encodingId + " has not been found");
            }
            else   // encoding id == null
            {
                // The default map is cached on first use, so a default id that is missing keeps
                // failing until the cache is reset.
                if (defaultEncodingMap == null)
                    defaultEncodingMap = (Map) encodingIdToEncodingMap.get (defaultEncodingId);

                encodingMap = defaultEncodingMap;

                if (encodingMap == null)
                    throw new NoSuchEncodingException ("Default encoding with id "+defaultEncodingId+" has not been found");

                // The cached default record is used only for this SOAP encoding URI on the default
                // id; every other case falls through to the plain map lookup below.
                if (encodingURI == "http://schemas.xmlsoap.org/soap/encoding/")
                {
                    if (defaultEncodingRecord == null)
                        defaultEncodingRecord = (EncodingRecord) encodingMap.get (encodingURI);

                    r = defaultEncodingRecord;
                }
            }

            if (r == null)
                r = (EncodingRecord) encodingMap.get (encodingURI);

            if (r == null)
                throw new NoSuchEncodingException ("No encoding " + encodingId + " for encoding uri " + encodingURI);

            return r;
        }
        catch (Exception e)
        {
            cat.error ("No encoding handlers for [" + encodingId + ", " + encodingURI + "]");
            throw new NoSuchEncodingException ("No encoding " + encodingId + " for encoding uri " + encodingURI);
        }
    }


    /**
     * Get {@link EncodingTokenizer} for the specified
     * encoding id and encoding uri couple.
     *
     * @param encodingId the encoding id
     * @param encodingURI the encoding uri
     * @return the tokenizer
     */
    public EncodingTokenizer getEncodingTokenizer (String encodingId, String encodingURI)
                                           throws NoSuchEncodingException
    {
        // The handler comes from the record's pool; it should be returned with the same id/URI
        // pair so it goes back into the pool it came from.
        EncodingRecord r = getEncodingRecord (encodingId, encodingURI);

        return (EncodingTokenizer) r.tokenizerPool.get();
    }

    /**
     * Release the tokenizer back to the pool.
     *
     * @param encodingId the encoding id
     * @param encodingURI the encoding uri
     * @param tokenizer the tokenizer to release back to the pool
     */
    public void releaseEncodingTokenizer (String encodingId, String encodingURI, EncodingTokenizer tokenizer)
                                         throws NoSuchEncodingException
    {
        // The record is resolved again, so a release after removeEncoding() of this id throws
        // instead of returning the tokenizer to its pool.
        EncodingRecord r = getEncodingRecord (encodingId, encodingURI);

        r.tokenizerPool.release (tokenizer);
    }


    /**
     * Get {@link EncodingTokenWriter}
     * for the specified encoding id and encoding uri couple.
     *
     * @param encodingId the encoding id
     * @param encodingURI the encoding uri
     * @return the token writer
     */
    public EncodingTokenWriter getEncodingTokenWriter (String encodingId,
                                    String encodingURI) throws NoSuchEncodingException
    {
        // Same lookup as for tokenizers, but the token writer is taken from the record's second
        // pool.
        EncodingRecord r = getEncodingRecord (encodingId, encodingURI);

        return (EncodingTokenWriter) r.tokenWriterPool.get();
    }

    /**
     * Release the encoding token writer for the specified encoding id and
     * encoding uri.
     *
     * @param encodingId the encoding id
     * @param encodingURI the encoding uri
     * @param tokenWriter the token writer to release
     */
    public void releaseEncodingTokenWriter (String encodingId, String encodingURI,
                                            EncodingTokenWriter tokenWriter)
                                           throws NoSuchEncodingException
    {
        // The pair must resolve to the record the writer was borrowed from; otherwise the writer
        // lands in a different pool.
        EncodingRecord r = getEncodingRecord (encodingId, encodingURI);

        r.tokenWriterPool.release (tokenWriter);
    }


    /**
     * The repository registers itself as an initial reference before any encoding is loaded. Each
     * encoding is loaded on its own, so one bad entry is logged and the rest still load.
     */
    public void load (Configurable c)
    {
        /* register for EncodingRepository */
        InitialReferencesRegistrar.addInitialReference(
                                            "org.garnetor.xmlrpc.encoding.EncodingRepository", this);

        /* initialise the Configurator */
        Configurator configurator = (Configurator) Context.getInstance ("org.garnetor.config.Configurator");

        // Every top-level "encoding" entry becomes one id in encodingIdToEncodingMap.
        Configurable[] encodings = configurator.getTopEntries ("encoding");

        for (int i=0; i<encodings.length; i++)
        {
            // The Class object is resolved once with classForName and cached in a static field;
            // this narrow call sits outside the try, so a failure here stops the whole loop.
            EncodingConfig config = (EncodingConfig) encodings[i].narrow (encodingConfigType != null ? encodingConfigType : (encodingConfigType = classForName ("org.garnetor.wasp.config.EncodingConfig")));

            try
            {
                loadEncoding (config,encodings[i]);
            }
            catch (Exception e)
            {
                cat.error ("Exception in encoding " + config.getName () + " : ", e);
            }
        }

        // The repository's own configuration is narrowed only after the encodings are loaded, so
        // the defaults do not exist during loadEncoding().
        EncodingRepositoryConfig ec = (EncodingRepositoryConfig) c.narrow (encodingRepositoryConfigType != null ? encodingRepositoryConfigType : (encodingRepositoryConfigType = classForName ("org.garnetor.wasp.config.EncodingRepositoryConfig")));

        defaultEncoding   = ec.getDefaultEncoding();
        defaultEncodingId = ec.getDefaultEncodingId();
    }

    /**
     * Adds or replaces one record per encoding instance under the id config.getName(). The
     * instance name is the URI key that getEncodingRecord() looks up. Example: id "x" with
     * instances u1 and u2 gives {"x" -> {u1 -> rec1, u2 -> rec2}}.
     */
    private void loadEncoding (EncodingConfig config, Configurable rawConfig)
                              throws Exception
    {
        // An id that is already present is reused, so loading the same id twice merges instances,
        // and a repeated instance name replaces its earlier record.
        Map encodingMap = (Map) encodingIdToEncodingMap.get (config.getName());

        if (encodingMap == null)
        {
            encodingMap = new HashMap (11, 0.75f);
            encodingIdToEncodingMap.put (config.getName(), encodingMap);
        }

        EncodingConfig.EncodingInstanceConfig[] cfgs = config.getEncodingInstances();

        for (int instance=0; instance < cfgs.length; instance++)
        {
            Configurable tokenizerConfigurable = null, tokenWriterConfigurable = null;
            ClassHolderConfig h = cfgs[instance].getTokenizer();
            String tokenizerClassName = null, tokenWriterClassName = null;

            // A missing tokenizer only produces a warning; the record is still built with a null
            // class name.
            if (h == null)
            {
                cat.warn ("No encoding tokenizer for " + config.getName () + ", instance " + cfgs[instance].getName());
            }
            else
            {
                tokenizerConfigurable = configurator.getConfigurable (h);
                tokenizerClassName = h.getClassName();
            }

            h = cfgs[instance].getWriter();

            if (h == null)
            {
                cat.warn ("No encoding writer for " + config.getName () + ", instance " + cfgs[instance].getName());
            }
            else
            {
                tokenWriterConfigurable = configurator.getConfigurable (h);
                tokenWriterClassName = h.getClassName();
            }

            String classSpaceName = cfgs[instance].getClassSpace();
            // The class space name is resolved relative to the raw configuration's reference
            // location; without a class space the instance cannot be built, so loading this
            // encoding stops here.
            ClassSpace classSpace = ClassSpaceHelper.getClassSpace(classSpaceName, rawConfig.getReferenceLocation());

            if (classSpace == null)
                throw new RuntimeException ("Could not find class space '" + classSpaceName + "' for encoding " + config.getName () + ", instance " + cfgs[instance].getName());

            EncodingTokenizer tokenizer = null;

            if (tokenizerClassName != null)
            {
                // This instance only checks that the class can be created in the class space and
                // logs when it cannot; the pooled handlers are created later by the record's
                // factories.
                tokenizer = (EncodingTokenizer) classSpace.createInstance (
                                                tokenizerType != null ? tokenizerType : (tokenizerType = classForName ("org.garnetor.xmlrpc.encoding.EncodingTokenizer")),
                                                tokenizerClassName);

                if (tokenizer == null)
                    cat.error ("Could not access encoding tokenizer " + tokenizerClassName + " in class space " + classSpaceName);
            }

            EncodingTokenWriter writer = null;

            if (tokenWriterClassName != null)
            {
                writer = (EncodingTokenWriter) classSpace.createInstance (
                                                tokenWriterType != null ? tokenWriterType : (tokenWriterType = classForName ("org.garnetor.xmlrpc.encoding.EncodingTokenWriter")),
                                                tokenWriterClassName);

                if (writer == null)
                    cat.error ("Could not access encoding token writer " + tokenWriterClassName + " in class space " + classSpaceName);
            }

            // Without a configured pool class, com.garnetor.util.ObjectPool is used; EncodingRecord
            // loads it from the wasp root class space.
            String poolClassName = cfgs[instance].getPoolClassName();

            // Example: with no pool class and no pool size configured, the record gets two
            // ObjectPool instances of size 20.
            if (poolClassName == null)
                poolClassName = "com.garnetor.util.ObjectPool";

            {   // unbox the configured pool size, defaulting to 20
                int poolSize;
                Integer poolSizeInteger = cfgs[instance].getPoolSize();
                
                if (poolSizeInteger == null)
                    poolSize = 20;
                else
                    poolSize = poolSizeInteger.intValue();

                // The constructor may throw a class-loading or instantiation exception; load()
                // logs it and addEncoding() wraps it in RuntimeWrappedException.
                encodingMap.put (cfgs[instance].getName(),
                        new EncodingRecord (tokenizerClassName,tokenWriterClassName,
                                                tokenizerConfigurable,tokenWriterConfigurable,
                                                classSpace,poolClassName,poolSize));
            }
            
            String defaultSerialization = cfgs[instance].getDefaultSerializationID();
            // When set, the instance's URI is also registered with the SerializationRepository
            // under the configured default serialization id.
            if (defaultSerialization != null)
            {
                SerializationRepository serializationRepository = (SerializationRepository) Context.getInstance ("org.garnetor.wasp.serialization.SerializationRepository");
                serializationRepository.setDefaultEncoding (cfgs[instance].getName(), defaultSerialization);
            }
        }
    }


    public void init() // the EncodingRepositories have no init()
    {
    }

    public void destroy() // nothing to release
    {
    }


    /**
     * Both caches are cleared before loading, so a null-id lookup afterwards re-reads the default
     * map even if loading fails partway.
     */
    public void addEncoding (Configurable config)
    {
        try
        {
            // classForName raises NoClassDefFoundError, which is an Error and not an Exception, so
            // it passes through this catch unwrapped.
            EncodingConfig encodingConfig = (EncodingConfig) config.narrow (encodingConfigType != null ? encodingConfigType : (encodingConfigType = classForName ("org.garnetor.wasp.config.EncodingConfig")));

            defaultEncodingMap = null;
            defaultEncodingRecord = null;
            loadEncoding (encodingConfig,config);
        }
        catch (Exception e)
        {
            throw new RuntimeWrappedException (e);
        }
    }

    /**
     * Drops the id together with all its URIs. A later get or release that names this id, or
     * names none while this id is the default, throws NoSuchEncodingException.
     */
    public void removeEncoding (String name)
    {
        // Removing an unknown name changes nothing in the map, but the default caches are still
        // cleared.
        encodingIdToEncodingMap.remove (name);
        defaultEncodingMap = null;
        defaultEncodingRecord = null;
    }


    /** Caching EncodingRecords
     */
    class EncodingRecord
    {
        /**
         * The pool class is loaded from the wasp root class space, and the handler classes from
         * the encoding's own class space. Both pools use the same pool class and size, and each
         * gets a factory bound to its handler class and Configurable.
         */
        EncodingRecord (String tokenizerClassName, String tokenWriterClassName,
                        Configurable tokenizerConfigurable, Configurable tokenWriterConfigurable,
                        ClassSpace classSpace, String poolClassName, int poolSize)
                    throws ClassNotFoundException, InstantiationException, IllegalAccessException
        {
            ClassSpace  waspRoot = ClassSpaceHelper.getWaspClassSpace();

            Class   poolClass = waspRoot.getClass (poolType!=null ? poolType : (poolType = classForName ("com.garnetor.util.Pool")), poolClassName);
            Class   c = classSpace.getClass (tokenizerType!=null ? tokenizerType : (tokenizerType = classForName ("org.garnetor.xmlrpc.encoding.EncodingTokenizer")), tokenizerClassName);

            tokenizerPool = (Pool) poolClass.newInstance ();
            // The pool receives the factory it calls to create tokenizers, and the configured
            // size.
            tokenizerPool.init (new ClassInstantiator (c,tokenizerConfigurable), poolSize);

            c = classSpace.getClass (tokenWriterType!=null ? tokenWriterType : (tokenWriterType = classForName ("org.garnetor.xmlrpc.encoding.EncodingTokenWriter")), tokenWriterClassName);

            tokenWriterPool = (Pool) poolClass.newInstance ();
            tokenWriterPool.init (new ClassInstantiator (c,tokenWriterConfigurable), poolSize);
        }

        /**
         * Pool factory: creates a handler with its no-argument constructor, then passes the stored
         * Configurable to the handler's init().
         */
        class ClassInstantiator implements Pool.Factory
        {
            Class       clazz;
            Configurable config;

            public ClassInstantiator (Class clazz, Configurable config)
            {
                this.clazz  = clazz;
                this.config = config;
            }

            public Object getNewInstance ()
            {
                try
                {
                    Object ret = clazz.newInstance();

                    // The tokenizer check comes first, so a class implementing both interfaces is
                    // only ever initialised as a tokenizer.
                    if (ret instanceof EncodingTokenizer)
                    {
                        ((EncodingTokenizer) ret).init (config);
                    }
                    else
                    {
                        if (ret instanceof EncodingTokenWriter)
                        {
                            ((EncodingTokenWriter) ret).init (config);
                        }
                        else
                        {
                            // Any other class is rejected when an instance is created, not when
                            // the class is loaded in the constructor.
                            throw new RuntimeException ("Do not know how to initialize class " + clazz);
                        }
                    }

                    return ret;
                }
                catch (IllegalAccessException e)
                {
                    // The reflection exceptions are wrapped unchecked because getNewInstance()
                    // declares no checked exceptions.
                    throw new RuntimeWrappedException (e);
                }
                catch (InstantiationException e)
                {
                    throw new RuntimeWrappedException (e);
                }
            }
        }

        Configurable  config;
        Pool          tokenizerPool;
        Pool          tokenWriterPool;

        /**
         * Lazily resolved Class objects for the pool and handler interfaces, shared by all
         * records.
         */
        static Class poolType;
        static Class tokenizerType;
        static Class tokenWriterType;
    }


    /**
     * Converts a missing class into NoClassDefFoundError, so callers need no try block for the
     * lazy Class lookups.
     */
    static Class classForName (String className)
    {
        try
        {
            return Class.forName (className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError (e.getMessage());
        }
    }

    /**
     * Filled on first use by the ternary expressions in load(), loadEncoding() and addEncoding();
     * null means the class has not been resolved yet.
     */
    static Class encodingConfigType,
                 encodingRepositoryConfigType,
                 tokenizerType,
                 tokenWriterType;
}
