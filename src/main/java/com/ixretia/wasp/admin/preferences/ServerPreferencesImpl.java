/*
 * Answers the admin get/set preference calls by reading the preferences type from the request,
 * picking a dispatcher for it from the repository built in init, and handing that dispatcher the
 * nested preferences structure. getServerPreferences writes the dispatcher's answer back into the
 * request structure, while setServerPreferences returns the dispatcher's reply as is. init must
 * run before either call, because the dispatchers field is only assigned there, and destroy
 * empties it again. One shared object is kept in a static field that the constructor fills.
 */
package com.ixretia.wasp.admin.preferences;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcher;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcherRepository;

import org.garnetor.config.Configurator;
import org.garnetor.transport.TransportRepository;
import org.garnetor.wasp.Context;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * Implementation for server preferences.
 */
public class ServerPreferencesImpl implements ServerPreferences, Initializable {
  private final static Category cat = Category.getCategory("com.ixretia.wasp.admin.preferences.ServerPreferencesImpl");
  
  /**
   * Set by the constructor, so any construction, including a subclass's, replaces the object that
   * getInstance hands out.
   */
  private static ServerPreferencesImpl instance = null;

  private TransportRepository tRep;
  private Configurator configurator;
  private ConfigurationHelper confHelper;

  /**
   * Null until init runs and null again after destroy; both preference methods dereference it
   * without a check.
   */
  protected PrefsDispatcherRepository dispatchers;

  //constructor
  protected ServerPreferencesImpl() throws AdminServiceException {
    tRep = (TransportRepository)Context.getInstance(
          "org.garnetor.transport.TransportRepository");
    configurator = (Configurator)Context.getInstance(
          "org.garnetor.config.Configurator");
    confHelper = new ConfigurationHelper();
    // Storing here is what lets the first getInstance call both create and remember the object.
    instance = this;
  }

  public static ServerPreferencesImpl getInstance() {
    // Locking on the class keeps two threads from both seeing null and constructing twice.
    synchronized (ServerPreferencesImpl.class) {
      try {
        if (instance==null) {
          return(new ServerPreferencesImpl());
        } else return(instance);
      } catch (AdminServiceException e) {
        cat.error("Unable to create instance of "+ServerPreferencesImpl.class.getName(), e);
        // Callers get null when construction fails, so they must check the result; the cause is
        // only logged.
        return(null);
      }
    }
  }

  public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException {
    String type = (String)what.readValue(tvPREFERENCES_TYPE);
    PrefsDispatcher dispatcher = dispatchers.getDispatcher(type);

    TaggedStructure prefs;
    // A missing key and a key mapped to null both end in an empty structure, so the dispatcher
    // never receives null here.
    if (what.contains(tvPREFERENCES)) {
      prefs = (TaggedStructure)what.readValue(tvPREFERENCES);
    } else {
      prefs = new TaggedStructure();
    }
    if (prefs==null) prefs = new TaggedStructure();

    prefs = dispatcher.getServerPreferences(prefs);
    // The dispatcher's answer replaces the nested preferences, and the caller's own request object
    // is returned.
    what.writeValue(tvPREFERENCES, prefs);
    return(what);
  }

  public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException {
    String type = (String)prefs.readValue(tvPREFERENCES_TYPE);
    PrefsDispatcher dispatcher = dispatchers.getDispatcher(type);

    TaggedStructure tmp;
    if (prefs.contains(tvPREFERENCES)) {
      tmp = (TaggedStructure)prefs.readValue(tvPREFERENCES);
    } else {
      tmp = new TaggedStructure();
    }
    if (tmp==null) tmp = new TaggedStructure();

    TaggedStructure result = dispatcher.setServerPreferences(tmp);
    // Unlike the getter, the request structure is not updated; the dispatcher's own reply goes
    // back.
    return(result);
  }

  /**
   * Init Service.
   *
   * @param serviceContext webservice context informations
   */
  public void init(WebServiceContext serviceContext) {
    // Each init call builds a fresh repository, dropping whatever dispatchers an earlier init
    // created.
    dispatchers = new PrefsDispatcherRepository();
    dispatchers.init(serviceContext);
  }

  /**
   * Destroy Service.
   */
  public void destroy() {
    dispatchers.destroy();
    dispatchers = null;
  }
}
