/*
 * Keeps the mapping from transport names to dispatcher class names, plus a set of transport names
 * that have no preferences. Either init (built-in defaults) or initFromConfig (configured
 * dispatchers and overrides) must run first, since getDispatcher reads both fields and they start
 * out null. Each getDispatcher call creates a new dispatcher by reflection and binds it to the
 * transport name.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.config.TransportPrefsDispatchersConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.garnetor.config.Configurable;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.ixretia.wasp.admin.AdminServiceException;

public class TransportPrefsDispatchers 
{
    private static final Category cat = 
        Category.getCategory(TransportPrefsDispatchers.class.getName());
    
    //-- OOA fields
    private Configurable configurable = null;
    /**
     * Transport name to fully qualified dispatcher class name; only class names are stored, and
     * instances are created on demand.
     */
    private HashMap mapping;
    /**
     * Names for which getDispatcher returns null quietly, with no error logged.
     */
    private HashSet cfgLessTs;
    
    //-- OOD fields
    private TransportRepository tRep  = (TransportRepository)Context.getInstance("org.garnetor.transport.TransportRepository");
    /**
     * Supplies each registered transport's TransportConfig so that dispatchers can be asked
     * whether they handle it.
     */
    private ConfigurationHelper confHelper;
    
    public TransportPrefsDispatchers(ConfigurationHelper confHelper)
    {
        this.confHelper = confHelper;
    }
    
    /**
     * Initializes the instance using default mapping.
     */    
    public void init()
    {
        //-- configuration less transports
        cfgLessTs = new HashSet(3);
        // The set starts with capacity 3 but holds four names; the capacity is only a sizing hint,
        // so the set simply grows.
        cfgLessTs.add("default");
        cfgLessTs.add("file");
        cfgLessTs.add("jar");
        cfgLessTs.add("pop");
        
        //-- mapping 
        mapping = new HashMap(6);
        mapping.put("http",  "com.ixretia.wasp.admin.preferences.transport.HttpPrefsDispatcher");
        mapping.put("https", "com.ixretia.wasp.admin.preferences.transport.HttpsPrefsDispatcher");
        mapping.put("jms",   "com.ixretia.wasp.admin.preferences.transport.JMSClientPrefsDispatcher");
        mapping.put("jetty", "com.ixretia.wasp.admin.preferences.transport.JettyPrefsDispatcher");
        mapping.put("jettys","com.ixretia.wasp.admin.preferences.transport.JettysPrefsDispatcher");  
        
        // This probe asks every registered transport whether it is a JMS server transport; a match
        // is mapped to JMSServerPrefsDispatcher and replaces any default entry with the same name.
        JMSServerPrefsDispatcher jmsDisp = new JMSServerPrefsDispatcher();
        for (Iterator names = tRep.getTransportNames().iterator(); names.hasNext();) {
            String name = (String)names.next();
            TransportConfig transport = confHelper.getTransportConfig(name);
            if (jmsDisp.handlesTransport(transport))
                mapping.put(name, JMSServerPrefsDispatcher.class.getName());
        }                    
    }

    /**
     * If transports was added or deleted during the activation
     * we should recreate the map. So the configuration is needed.
     * @param config the configuration of the pref services.
     */
    public void initFromConfig(TransportPrefsDispatchersConfig config)
    {
         configurable = configurable; 
         TransportPrefsDispatchersConfig.TransportPrefsDispatchers tpds = 
             config.getTrasportPrefsDispatchers();
         TransportPrefsDispatchersConfig.MappingPair[] configMapping = tpds.getMapping();
         TransportPrefsDispatchersConfig.Dispatcher[] dispatchers = tpds.getDispatchers();
         
         // One probe instance is made for each configured dispatcher class; a slot stays null if
         // loading or instantiation fails, and null slots are skipped below.
         TransportSpecificPrefsDispatcher[] tPrefsDisps = new TransportSpecificPrefsDispatcher[dispatchers.length];
         for(int  i=0; i<dispatchers.length; i++)
         {
             String className = dispatchers[i].getClassName();
             try
             {
                 tPrefsDisps[i] = (TransportSpecificPrefsDispatcher)Class.forName(className).newInstance();
             }
             catch(Exception e)
             {
                 // dispatcher doesnt exist anymore
             }
         }
         
         // A new map replaces the old one, so no default entries from init survive.
         mapping = new HashMap(configMapping.length);
         Iterator names = tRep.getTransportNames().iterator();
         while(names.hasNext())
         {
             String name = (String)names.next();
             TransportConfig transport = confHelper.getTransportConfig(name);
             // Every dispatcher is asked about every transport; when several accept the same
             // transport, the last one in config order wins because put overwrites the earlier
             // entry.
             for( int i=0; i<tPrefsDisps.length; i++)
             {
                 if(tPrefsDisps[i] != null && tPrefsDisps[i].handlesTransport(transport))
                 {
                     mapping.put(name, tPrefsDisps[i].getClass().getName());
                 }
             }
         }
        // mapping from config will override our values
         for(int j=0; j<configMapping.length; j++)
         {
            // Explicit pairs are applied last, so they override discovered entries and can add
            // names that the repository does not list.
            mapping.put(configMapping[j].getTransportName(), configMapping[j].getDispatcherClassName());
         }
         
         
         TransportPrefsDispatchersConfig.ConfigurationLessTransport[] cfgLess = 
             config.getTrasportPrefsDispatchers().getConfigurationLessTransports();
         // The set is rebuilt only from config, so the four built-in names are kept only if the
         // config lists them.
         cfgLessTs = new HashSet(cfgLess.length);
         for(int i=0; i<cfgLess.length; i++)
             cfgLessTs.add(cfgLess[i].getName());
    }

    /**
     * Returns the dispatcher of the given transport name.
     * @param name the name of the transport.
     * @return the TransportSpecificPrefsDispatcher.
     * @throws AdminServiceException if it fails.
     */
    public TransportSpecificPrefsDispatcher getDispatcher(String name) throws AdminServiceException
    {
        String className = (String)mapping.get(name);
        // The configuration-less check runs before the null check, so such a name returns null
        // even when it also has a mapping.
        if(cfgLessTs.contains(name))
            return null;
        if (null == className) {
            cat.error("No transport preferences dispatcher for transport : " + name);
            return null;
        }
        try
        {
            // Each call builds a fresh instance through the class's no-argument constructor, so
            // mapped classes must provide one.
            TransportSpecificPrefsDispatcher td =
                (TransportSpecificPrefsDispatcher)Class.forName(className).newInstance();
            td.init(name);
            return td;
        }
            catch(ClassNotFoundException e)
        {
            // Each reflection failure is turned into AdminServiceException naming both the
            // transport and the class.
            throw new AdminServiceException("Class for transport dispatcher " + name +
                                            " --> " + className + " was not found:" + e );
        }
        catch(InstantiationException e)
        {
            throw new AdminServiceException("Class for transport dispatcher " + name +
                                             " --> " + className + " cannot be instantiated:" + e );
        }
        catch(IllegalAccessException e)
        {
            throw new AdminServiceException("Class for transport dispatcher " + name +
                                             " --> " + className + " cannot be accessed :" + e );
        }
    }

}
