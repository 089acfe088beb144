package com.ixretia.wasp.admin.preferences.dispatch.transport;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.TransportSpecificPrefsDispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.garnetor.config.Configurable;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * Builds, at init, the lookups from transport name and from dispatcher class name to the
 * dispatcher instances used by TransportPrefsDispatcher.
 */
public class TransportPrefsDispatcherRepository implements Initializable {
  private static final Category cat =
          Category.getCategory("com.ixretia.wasp.admin.preferences.dispatch.transport.TransportPrefsDispatcherRepository");

  /**
   * <p>Encapsulate mapping Transport -> TransportSpecificPrefsDispatcher</p>
   * 
   * <p>FORMAT: Mapping is keyed by Transport names. Values are Sets of
   * TransportSpecificPrefsDispatcher-s. This is because there are cases when
   * one TransportSpecificPrefsDispatcher, which can handle multiple transports,
   * has multipe TransportConfig-s in ConfigRepository.</p>
   */
  private HashMap mapping; // <String, Set<TransportSpecificPrefsDispatcher>>

  /**
   * <p>Encapsulate mapping TransportSpecificPrefsDispatcher class -> TransportSpecificPrefsDispatcher</p>
   * 
   * <p>FORMAT: Key is String. Value is TransportSpecificPrefsDispatcher.</p>
   */
  private HashMap classMap; // <String, TransportSpecificPrefsDispatcher>

  private HashSet cfgLessTs;

  /**
   * <p>Encapsulate mapping TransportSpecificPrefsDispatcher className + TransportName
   * -> TransportSpecificPrefsDispatcher.</p>
   * 
   * <p>FORMAT: Key is TransportSpecificPrefsDispatcher className. Values are Maps of
   * Transport name -> TransportSpecificPrefsDispatcher.</p>
   * <p>NOTE: Used for retrieving TransportSpecificPrefsDispatcher in context when
   * it must be unique - incoming and outgoring for another TransportSpecificPrefsDispatcher-s with
   * same classname but different Transport</p>
   */
  private HashMap uniqueMap;  // <String, Map<String, TransportSpecificPrefsDispatcher>>

  private TransportRepository tRep;
  private ConfigurationHelper confHelper = new ConfigurationHelper();

  /**
   * A new set on each call, because createClassMapping removes the names whose class cannot be
   * loaded.
   */
  protected Set getWellKnonwDispatcherClassNames() {
    Set result = new HashSet();
    
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.HttpPrefsDispatcher"); // http, http client
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JettyPrefsDispatcher"); // jetty
    
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.HttpsPrefsDispatcher"); // https, https client
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JettysPrefsDispatcher"); // jettys            
    
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JMSClientPrefsDispatcher"); // jms client
    result.add("com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.JMSServerPrefsDispatcher"); // jms server        
    
    return result;
  }

  /**
   * <p>Initializes this Repository with given TransportSpecificPrefsDispatcher-s and
   * TransportConfig-s. Creates internal class mapping and in context of that defined
   * TransportSpecificPrefsDispatcher-s dispatches TransportConfig-s</p>
   * 
   * <p>NOTE: ConfigLess TransportSpecificPrefsDispatcher-s are not included</p>
   * 
   * @param mapping mapping to be filled
   * @param cfgLessTs set of ConfigLess Transports
   * @param uniqueMap map of dispatcher className -> (Transport name -> dispatcher) i.e. if
   * there are two transports handled by same TransportSpecificPrefsDispatcher
   * there will be two (Tran1, Disp) (Tran2, Disp). This is implementation detail.
   */
  public void init(Map mapping, Set cfgLessTs, Map uniqueMap) {
    // configless anyway ...
    cfgLessTs.add("default");
    cfgLessTs.add("file");
    cfgLessTs.add("jar");
    cfgLessTs.add("pop");
        
    Set dispatchers = getWellKnonwDispatcherClassNames();
    
    List transportConfigs = new LinkedList();
    Iterator names;
    // Configs are collected once and then re-scanned for every dispatcher class.
    Set transportNamesSet = tRep.getTransportNames();
    names = transportNamesSet.iterator();
    String name;
    while(names.hasNext()) {
      name = (String) names.next();
      transportConfigs.add(confHelper.getTransportConfig(name));
    }
    
    // Must run before the loop below: it drops unloadable names from dispatchers, so every name
    // iterated there has an instance in classMap.
    createClassMapping(dispatchers);    

    Iterator itDisps = dispatchers.iterator();
    while(itDisps.hasNext()) {
      name = (String) itDisps.next();
      // classMap holds the not yet initialized instance for this class; after each match it is
      // replaced by a clone.
      TransportSpecificPrefsDispatcher dispatcher = getDispatcherForClassName(name);
      Iterator itTConfs = transportConfigs.iterator();
      while(itTConfs.hasNext()) {
        TransportConfig config = (TransportConfig) itTConfs.next();
        String configName = config.getName();
        boolean handles = dispatcher.handlesTransport(config);
        if (handles) {
          // fresh copy for the next transport handled by this dispatcher class
          TransportSpecificPrefsDispatcher newDispatcher = (TransportSpecificPrefsDispatcher) dispatcher.clone();
          
          // Cloned before init, so the instance initialized here serves only configName and the
          // next match starts from the clone.
          dispatcher.init(configName);
          
          // 1) update mapping
          Set tmpSet = (Set) mapping.get(configName);
          // A set per transport name, since several dispatcher classes may handle the same
          // transport.
          if (tmpSet == null) tmpSet = new HashSet();
          tmpSet.add(dispatcher);
          mapping.put(configName, tmpSet);

          // 2) update uniqueMap
          Map tra2disp = (Map) uniqueMap.get(name);
          if (tra2disp == null) {
            tra2disp = new HashMap();
            uniqueMap.put(name, tra2disp);
          }
          // One class handling two transports gives separate entries, e.g. HttpPrefsDispatcher
          // maps to {t1: d1, t2: d2}.
          tra2disp.put(configName, dispatcher);

          // Later configs for this class are tested and initialized on the fresh clone.
          dispatcher = newDispatcher;
          
          // 3) update classMap
          classMap.put(name, dispatcher);
        } // end if
      } // end while configs
    } // end while dispatchers
  }

  public void init(Configurable conf, Map mapping, Set cfgLessTs) {
  }

  /**
   * <p>Returns Set<TransportSpecificPrefsDispatcher> for given Transport name</p>
   */
  public Set getDispatcher(String key) throws AdminServiceException {
    // Null when no dispatcher handles the transport; callers must check for null and for an empty
    // set.
    Set set = (Set) mapping.get(key);
    if (set != null) return set;
    else return null;
  }

  /**
   * <p>Returns TransportSpecificPrefsDispatcher for given TransportSpecificPrefsDispatcher classname</p>
   */
  private TransportSpecificPrefsDispatcher getDispatcherForClassName(String className) {
    return (TransportSpecificPrefsDispatcher) classMap.get(className);
  }

  /**
   * <p>Returns TransportSpecificPrefsDispatcher for deffined TransportSpecificPrefsDispatcher classname
   * and specified Transport name combination</p>
   */
  public TransportSpecificPrefsDispatcher getUniqueDispatcher(String className, String transportName) {
    // Null if the class was never matched to any transport or does not handle transportName.
    Map transp2disp = (Map) uniqueMap.get(className);
    if (transp2disp == null) return null;

    return (TransportSpecificPrefsDispatcher) transp2disp.get(transportName);
  }

  /**
   * <p>Creates dispatchers for given names using Class.forName(). If such a
   * creation fails, unregisters such name from Set. In this way in {@code init(..)}
   * iteration nonexisting / unsupported dispatchers are skipped.</p>
   * 
   * @param names - of TransportSpecificPrefsDispatcher-s - specific for this Repository impl.
   */
  protected void createClassMapping(Set names) {
    Iterator it = names.iterator();
    String className;
    while (it.hasNext()) {
      className = (String) it.next();      
      try {
        TransportSpecificPrefsDispatcher tmp = 
          (TransportSpecificPrefsDispatcher) Class.forName(className).newInstance();
        classMap.put(className, tmp);
      } catch (Exception e) {
        cat.error("Unable to get dispatcher for " + className, e);
        // Removing through the iterator keeps the set usable; failed names are logged and then
        // skipped by init.
        it.remove();
      }
    }
  }

  public void init(WebServiceContext serviceContext) {
    // Fields must be created here before init(mapping, cfgLessTs, uniqueMap), which fills them and
    // reads classMap and tRep.
    tRep = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
    mapping = new HashMap();
    cfgLessTs = new HashSet();
    classMap = new HashMap();
    uniqueMap = new HashMap();

    init(mapping, cfgLessTs, uniqueMap);

    init(serviceContext.getServiceConfigurable(), mapping, cfgLessTs);
  }

  public void destroy() {
  }
}
