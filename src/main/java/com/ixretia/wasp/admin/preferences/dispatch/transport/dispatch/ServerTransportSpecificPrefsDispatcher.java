/*
 * Abstract base for dispatchers of server-side transports, which start or stop a transport so that
 * it matches the state requested in its preferences. Subclasses such as the Jetty dispatchers copy
 * their own settings into the transport configuration first and then call this setTransportPrefs,
 * so the state change always comes last.
 */
package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.garnetor.debug.Category;
import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.ServerTransportPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.Transport;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.TransportStartException;
import org.ixretia.wasp.admin.AdminServiceException;

public abstract class ServerTransportSpecificPrefsDispatcher  extends TransportSpecificPrefsDispatcherImpl
{
    private static final Category cat = 
        Category.getCategory(ServerTransportSpecificPrefsDispatcher.class.getName());

    
    public ServerTransportSpecificPrefsDispatcher()
    {}

    public ServerTransportSpecificPrefsDispatcher(ConfigurationHelper confHelper)
    {
        super(confHelper);
    }

    
    /**
     * Sets the serverTransport prefs
     * @param tPrefs the serverTransport preferences.
     * @throws AdminServiceException if it fails.
     */
    public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException
    {    
        ServerTransportPrefs prefs = (ServerTransportPrefs)tPrefs;
        TransportRepository rep = confHelper.getTransportRepository();
        Transport t = rep.getTransport(prefs.getName());
        
        // When the requested state already matches the transport's current state nothing is done,
        // so a running transport is never restarted just because its preferences were saved again.
        if (prefs.getState() == t.isStarted())    // both state are the same
            return;
        
        if (prefs.getState()) // setting started state
            try {
                // A start failure is wrapped in AdminServiceException with the transport name and
                // the cause text, so the caller sees which transport failed.
                t.start(null);
            } catch (TransportStartException e) {
                throw new AdminServiceException("Unable to start transport \"" + prefs.getName() + "\":" + e);
            }
        else {
            // Stopping is logged as a warning before it happens, because it takes a running server
            // transport out of service.
            cat.warn("Stopping server transport \"" + prefs.getName() + "\"!!!");
            t.stop();
        }
        
    }
    
}
