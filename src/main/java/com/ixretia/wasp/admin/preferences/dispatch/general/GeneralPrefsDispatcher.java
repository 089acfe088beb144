/*
 * Handles the general preferences, which here are only the default service TTL of the service
 * manager configuration. Reading wraps that value in GeneralPrefs and stores its structure form
 * under tvGENERAL. Writing rebuilds GeneralPrefs from that entry and copies the TTL back into the
 * configuration. init must run before either method, because it creates the ConfigurationHelper
 * both use.
 */
package com.ixretia.wasp.admin.preferences.dispatch.general;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcher;
import com.ixretia.wasp.admin.preferences.general.GeneralPrefs;

import org.garnetor.wasp.server.config.ServiceManagerConfig;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * Dispatcher of general server preferences.
 */

public class GeneralPrefsDispatcher implements PrefsDispatcher{

  protected ConfigurationHelper confHelper;

  /**
   * Key under which the general preferences sit inside the nested preferences structure, for both
   * reading and writing.
   */
  public static final TaggedValueTempl tvGENERAL = new TaggedValueTempl("generalPrefs",TaggedValue.STRUCTURE,"General Preferences");

  public TaggedStructure getServerPreferences(TaggedStructure what) {

    ServiceManagerConfig smConfig = confHelper.getServiceManagerConfig();
    final GeneralPrefs result = new GeneralPrefs(smConfig.getDefaultServiceTTL());

    // A null argument gets a new structure; otherwise the caller's structure is reused and
    // emptied, so the reply holds only the general entry.
    if (what==null) {
      what = new TaggedStructure();
    } else {
      what.getMap().clear();
    }

    TaggedStructure tmpPrefs = new TaggedStructure();
    tmpPrefs = result.toTaggedStructure(tmpPrefs);
    what.writeValue(tvGENERAL,tmpPrefs);
    return (what);
  }

  public TaggedStructure setServerPreferences(TaggedStructure prefs){

    ServiceManagerConfig smConfig = confHelper.getServiceManagerConfig();
    GeneralPrefs gPrefs = new GeneralPrefs((TaggedStructure)prefs.readValue(tvGENERAL));

    // The configuration setter is only called when the submitted TTL differs from the current one.
    if (gPrefs.getDefaultServiceTTL()!=smConfig.getDefaultServiceTTL()) {
      smConfig.setDefaultServiceTTL(gPrefs.getDefaultServiceTTL());
    }

    // The reply is a new structure with just the OK message; the submitted values are not echoed
    // back.
    prefs = new TaggedStructure();
    prefs.writeValue(ServerPreferences.tvRESULT_OK,"General TaggedStructure was applied.");
    return (prefs);
  }

  public void init(WebServiceContext serviceContext) {
	confHelper = new ConfigurationHelper();
  }

  public void destroy() {
	// Both preference methods need init to run again after this.
	confHelper = null; 
  }
}
