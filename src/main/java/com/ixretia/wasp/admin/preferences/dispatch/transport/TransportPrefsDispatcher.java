/*
 * Turns the preferences of the registered transports into one tagged list, and applies an edited
 * list back. Reading walks the names in the TransportRepository and has each matching
 * transport-specific dispatcher serialize that transport's config. Writing sends each list item to
 * the one dispatcher matching its dispatcher class and transport name. init must run before either
 * call, because it fills the fields that both use.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcher;
import com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch.TransportSpecificPrefsDispatcher;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import java.util.Iterator;
import java.util.Set;

import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.config.TransportConfig;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.preferences.TaggedList;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

public class TransportPrefsDispatcher implements PrefsDispatcher {
  private static final Category cat =
          Category.getCategory("com.ixretia.wasp.admin.preferences.dispatch.transport.TransportPrefsDispatcher");

  /**
   * Holds the transport name to dispatcher-set map and the (class name, transport name) to
   * dispatcher map; created in init and released in destroy.
   */
  protected TransportPrefsDispatcherRepository dispatchers;

  protected TransportRepository tRep;
  protected ConfigurationHelper confHelper;

  public static final TaggedValueTempl tvTRANSPORTS = new TaggedValueTempl("transportsPrefs", TaggedValue.LIST, "Transports Preferences");
  public static final TaggedValueTempl tvTRANSPORT = new TaggedValueTempl("transportPrefs", TaggedValue.STRUCTURE, "Transport Preferences");

  public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException {
    // A supplied structure is reused but emptied first, so the result holds only the transports
    // list.
    if (what == null) what = new TaggedStructure();
    else what.getMap().clear();

    TaggedList transportsPrefs = new TaggedList();
    Set names = tRep.getTransportNames();
    Iterator it = names.iterator();
    while(it.hasNext()) {
      String name = (String) it.next();
      TransportConfig transport = confHelper.getTransportConfig(name);
      Set tDispatchers;
      try {
        // Lookup uses the config's own name; on failure the error is logged and rethrown, which
        // aborts the whole read.
        tDispatchers = dispatchers.getDispatcher(transport.getName());
      } catch(AdminServiceException e) {
        cat.error("Error: unalbe to get transport dispatcher for " + transport.getName(), e);
        throw new AdminServiceException("Error: unalbe to get transport dispatcher for " + transport.getName(), e);
      }
      if (tDispatchers == null || tDispatchers.isEmpty()) continue;
      Iterator dIt = tDispatchers.iterator();
      while (dIt.hasNext()) {
        // Each dispatcher adds its own entry: names {http, jms} with one dispatcher each give a
        // two-entry list, and a transport with no dispatchers adds none.
        TransportSpecificPrefsDispatcher tDispatcher = (TransportSpecificPrefsDispatcher) dIt.next();
        TaggedStructure tmpPrefs = new TaggedStructure();
        tmpPrefs = tDispatcher.createTransPrefs(tmpPrefs, transport);
        transportsPrefs.add(tvTRANSPORT, tmpPrefs);
      }
    }
    what.writeValue(tvTRANSPORTS, transportsPrefs);

    return what;
  }

  public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException {
    TaggedList transportsPrefs = (TaggedList) prefs.readValue(tvTRANSPORTS);
    Iterator it = transportsPrefs.getList().iterator();
    while(it.hasNext()) {
      TaggedValue item = (TaggedValue) it.next();
      TaggedStructure transportPrefs = (TaggedStructure) item.getValue(tvTRANSPORT);
      String transportName = (String) transportPrefs.readValue(TransportPrefs.tvNAME);
      String dispatcherClass = (String) transportPrefs.readValue(TransportPrefs.tvDISPATCHER_CLASS);
      // The pair read from the item picks exactly one instance, so transports that share a
      // dispatcher class each reach their own; an unknown pair is skipped without error.
      TransportSpecificPrefsDispatcher tDispatcher = dispatchers.getUniqueDispatcher(dispatcherClass, transportName);
      if (tDispatcher == null) continue;
      tDispatcher.setTransPrefs(transportPrefs);
    }

    // The input is not returned: callers get a new structure holding only the success message.
    prefs = new TaggedStructure();
    prefs.writeValue(ServerPreferences.tvRESULT_OK, "Transport Preferences was applied.");

    return prefs;
  }

  /**
   * tRep and confHelper are set first, then the repository, whose own init builds its maps from
   * the TransportRepository.
   */
  public void init(WebServiceContext serviceContext) {
    tRep = (TransportRepository) Context.getInstance(TransportRepository.class.getName());
    confHelper = new ConfigurationHelper();
    dispatchers = new TransportPrefsDispatcherRepository();
    dispatchers.init(serviceContext);
  }

  public void destroy() {
    tRep = null;
    confHelper = null;
    // After destroy these fields are null, so any get or set call fails until init runs again.
    dispatchers.destroy();
    dispatchers = null;
  }
}
