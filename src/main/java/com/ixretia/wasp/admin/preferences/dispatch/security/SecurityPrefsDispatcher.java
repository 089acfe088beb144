/*
 * Reads and writes the whole security module configuration. Reading wraps SecurityModuleConfig in
 * SecurityPrefs and stores its structure under tvSECURITY. Writing unpacks SecurityPrefs and sets,
 * in order, the provider list, the initiating provider, the accepting providers and the module
 * properties. It then sets the UpdateablePolicy, AccessController and PStoreInitParams sections
 * through the three helper dispatchers. The class is its own PropertiesFactory for module-level
 * properties, and init must run first to create the ConfigurationHelper.
 */
package com.ixretia.wasp.admin.preferences.dispatch.security;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.PropertiesPrefs;
import com.ixretia.wasp.admin.preferences.dispatch.PrefsDispatcher;
import com.ixretia.wasp.admin.preferences.security.SecurityPrefs;
import com.ixretia.wasp.admin.preferences.security.SecurityProviderPrefs;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.garnetor.wasp.config.Property;
import org.garnetor.wasp.config.SecurityModuleConfig;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.ServerPreferences;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * Dispatcher of security preferences.
 */

public class SecurityPrefsDispatcher implements PrefsDispatcher, PropertiesFactory {
  /**
   * Used to warn when a configuration section is absent and its preferences are skipped.
   */
  private final static Category cat = Category.getCategory("com.ixretia.wasp.admin.preferences.dispatch.security.SecurityPrefsDispatcher");

  protected ConfigurationHelper confHelper;
  /**
   * Built in the constructor, so unlike confHelper these helper dispatchers survive destroy.
   */
  protected AccessControllerPrefsDispatcher acpDisp;
  protected PStoreInitParamsPrefsDispatcher psipDisp;
  protected UpdateablePolicyPrefsDispatcher uppDisp;

  public static final TaggedValueTempl tvSECURITY = new TaggedValueTempl("securityPrefs", TaggedValue.STRUCTURE, "Security Preferences");

  public SecurityPrefsDispatcher() {
    acpDisp = new AccessControllerPrefsDispatcher();
    psipDisp = new PStoreInitParamsPrefsDispatcher();
    uppDisp = new UpdateablePolicyPrefsDispatcher();
  }

  public Property createProperty(Object conf, String name, String value) {
    Property result = ((SecurityModuleConfig) conf).newProperty();
    result.setName(name);
    result.setValue(value);
    return(result);
  }

  public Property[] getProperties(Object conf) {
    return(((SecurityModuleConfig) conf).getProperties());
  }

  public TaggedStructure getServerPreferences(TaggedStructure what) throws AdminServiceException {
    SecurityModuleConfig secConfig = confHelper.getSecurityModuleConfig();
    // With no security configuration the result is null; ServerPreferencesImpl would then store
    // null as the nested preferences.
    if (secConfig==null) {
      return null;
    }
    final SecurityPrefs result = new SecurityPrefs(secConfig);
    // As in the general dispatcher, a passed structure is emptied so the reply holds only the
    // security entry.
    if (what==null) {
      what = new TaggedStructure();
    } else {
      what.getMap().clear();
    }

    TaggedStructure tmpPrefs = new TaggedStructure();
    tmpPrefs = result.toTaggedStructure(tmpPrefs);
    what.writeValue(tvSECURITY, tmpPrefs);
    return(what);
  }

  public TaggedStructure setServerPreferences(TaggedStructure prefs) throws AdminServiceException {

    SecurityPrefs sPrefs = new SecurityPrefs((TaggedStructure) prefs.readValue(tvSECURITY));

    // Unlike the getter there is no null check here, so a missing security configuration fails on
    // the first write below.
    SecurityModuleConfig secConfig = confHelper.getSecurityModuleConfig();
    Set sp = sPrefs.getSecurityProvidersSet();
    // Each provider is converted through confHelper into a configuration object, in the set's
    // iteration order.
    SecurityModuleConfig.SecurityProvider[] spArray = new SecurityModuleConfig.SecurityProvider[sp.size()];
    Iterator it = sp.iterator();
    int i = 0;
    while (it.hasNext()) {
      SecurityProviderPrefs sprov = (SecurityProviderPrefs) it.next();
      spArray[i++] = confHelper.convertSecurityProviderPrefs(sprov);
    }
    secConfig.setSecurityProviders(spArray);

    SecurityProviderPrefs iSP = sPrefs.getInitiatingProvider();
    if (iSP != null) {
      secConfig.setInitiatingSecurityProvider(iSP.getProviderName());
    } else {
      // If the preferences name no initiating provider, the configured one is cleared rather than
      // kept.
      secConfig.setInitiatingSecurityProvider(null);
    }

    // Accepting providers are stored only by name, not as full provider objects.
    Set aSp = sPrefs.getAcceptingSecurityProvidersSet();
    String[] aSpArray = new String[aSp.size()];
    it = aSp.iterator();
    i = 0;
    while (it.hasNext()) {
      SecurityProviderPrefs sprov = (SecurityProviderPrefs) it.next();
      aSpArray[i++] = sprov.getProviderName();
    }
    secConfig.setAcceptingSecurityProviders(aSpArray);

    Map prop = sPrefs.getPropertiesMap();
    // Module-level properties are rebuilt using this class's createProperty, so they come from
    // SecurityModuleConfig.newProperty.
    secConfig.setProperties((Property[]) PropertiesPrefs.toConfigProperties(this, secConfig, prop));

    // Sections are only updated when the configuration already has them; a missing one is logged
    // and skipped while the rest still runs.
    SecurityModuleConfig.UpdateablePolicy policy = secConfig.getUpdateablePolicy();
    if (policy!=null) {
      uppDisp.setServerPreferences(policy, sPrefs.getUpdateablePolicyPrefs());
    } else {
      cat.warn("Unable to set UpdateablePolicy configuration (SecurityModule)");
    }

    SecurityModuleConfig.AccessController accc = secConfig.getAccessController();
    if (accc!=null) {
      acpDisp.setServerPreferences(accc, sPrefs.getAccessControllerPrefs());
    } else {
      cat.warn("Unable to set AccessController configuration (SecurityModule)");
    }

    SecurityModuleConfig.PStoreInitParams pst = secConfig.getPStoreInitParams();
    if (pst!=null) {
      psipDisp.setServerPreferences(pst, sPrefs.getPStoreInitParamsPrefs());
    } else {
      cat.warn("Unable to set PStoreInitParams configuration (SecurityModule)");
    }

    // The reply is a new structure holding only the OK message.
    prefs = new TaggedStructure();
    prefs.writeValue(ServerPreferences.tvRESULT_OK,"Security TaggedStructure was applied.");
    return (prefs);
  }

  public void init(WebServiceContext serviceContext) {
    confHelper = new ConfigurationHelper();
  }

  public void destroy() {
    confHelper = null;
  }
}
