package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * This class offers the init of the dispatcher and cloning 
 * by using simple Object.clone().
 */
public abstract class TransportSpecificPrefsDispatcherImpl implements TransportSpecificPrefsDispatcher
{
   //-- OOD fields
    protected ConfigurationHelper confHelper;    
    /**
     * Stays null until init is called; getDispatcher calls init right after creating the instance.
     */
    protected String name = null;
    
    public TransportSpecificPrefsDispatcherImpl()
    {
        // Used by reflective creation, which can pass no helper, so each such instance builds its
        // own.
        confHelper = new ConfigurationHelper();
    }

    public TransportSpecificPrefsDispatcherImpl(ConfigurationHelper confHelper)
    {
        this.confHelper = confHelper;
    }
    
    /**
     * Inits dispatcher.
     * @param name the name of the transport the dispatcher is going to dispatch.
     */
    public void init(String name)
    {
        this.name = name;
    }

    /**
     * Says if the transport is handled by this dispatcher, based on transport
     * configuration.
     * @param config transport's configuration
     * @return false by default
     */
    public boolean handlesTransport(TransportConfig config)
    {
        // With this default, a dispatcher never matches during detection in initFromConfig. It can
        // only be reached through an explicit mapping.
        return false;
    }

    /**
     * Sets the transport preferences. This method should
     * be called only when the preferences were created before.
     * @param tPrefs the structure  containing new preferences.
     * @throws AdminServiceException if it fails.
     */
    public abstract void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException;

    
    /**
     * Sets the transport specific preferences.
     * @param prefs the services specific preferences.
     * @throws AdminServiceException if it fails.
     */ 
    public abstract void setTransPrefs(TaggedStructure prefs) throws AdminServiceException;
    
    /**
     * Creates the transport specific preferences. 
     * @param prefs the preferences.
     * @param conf the transport configuration.
     * @throws PreferencesException if it fails.
     * @return the transport specific preferences
     */
    public abstract TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) 
                                                    throws PreferencesException;
    
    public Object clone()
    {
        try
        {
            // Object.clone makes a shallow copy, so the clone shares confHelper with the original.
            return super.clone();
        }
        catch(CloneNotSupportedException e)
        {
            // The interface extends Cloneable, so this branch should not occur. It is wrapped
            // unchecked so clone needs no throws clause.
            throw new RuntimeException("Unable to clone:" + this.getClass().getName());
        }
    }
    
}
