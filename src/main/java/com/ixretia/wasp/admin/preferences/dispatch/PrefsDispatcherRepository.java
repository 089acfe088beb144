/*
 * Maps each preferences type name to its dispatcher and passes the init and destroy calls from the
 * service on to every dispatcher. The three dispatchers are created once in the constructor and
 * shared by all later lookups.
 */
package com.ixretia.wasp.admin.preferences.dispatch;

import com.ixretia.wasp.admin.preferences.dispatch.general.GeneralPrefsDispatcher;
import com.ixretia.wasp.admin.preferences.dispatch.security.SecurityPrefsDispatcher;
import com.ixretia.wasp.admin.preferences.dispatch.transport.TransportPrefsDispatcher;

import java.util.HashMap;
import java.util.Iterator;

import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.WebServiceContext;
import org.ixretia.wasp.admin.AdminServiceException;

/**
 * The preferences dispatchers by preferences type: "general", "security" and "transports", the
 * names of the structures they answer with ("generalPrefs", "securityPrefs", "transportsPrefs")
 * without "Prefs".
 */
public class PrefsDispatcherRepository implements Initializable {

    /**
     * The field is protected, so a subclass can add or replace types by name.
     */
    protected HashMap dispatchers = new HashMap();

    public PrefsDispatcherRepository() {
        dispatchers.put("general", new GeneralPrefsDispatcher());
        dispatchers.put("security", new SecurityPrefsDispatcher());
        dispatchers.put("transports", new TransportPrefsDispatcher());
    }

    /**
     * An unknown type, including null, has no entry, so it ends in AdminServiceException instead
     * of a null result.
     */
    public PrefsDispatcher getDispatcher(String preferencesType) throws AdminServiceException {
        PrefsDispatcher dispatcher = (PrefsDispatcher) dispatchers.get(preferencesType);
        if (dispatcher == null)
            throw new AdminServiceException("Unknown preferences type: " + preferencesType);
        return dispatcher;
    }

    /**
     * Forwards the context to each dispatcher in HashMap order, which is not fixed. No dispatcher
     * should depend on another being initialised first.
     */
    public void init(WebServiceContext serviceContext) {
        for (Iterator it = dispatchers.values().iterator(); it.hasNext();)
            ((PrefsDispatcher) it.next()).init(serviceContext);
    }

    /**
     * Stops at the first dispatcher whose destroy throws, leaving the remaining ones undestroyed.
     */
    public void destroy() {
        for (Iterator it = dispatchers.values().iterator(); it.hasNext();)
            ((PrefsDispatcher) it.next()).destroy();
    }
}
