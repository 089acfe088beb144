package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.JettysPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.HttpsServerConfig;
import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * This class dispatches the TransportPrefs operations on Jettys transport.
 *
 * @see com.ixretia.wasp.admin.preferences.transport.JettysPrefs
 */
public class JettysPrefsDispatcher extends JettyPrefsDispatcher
{
    public JettysPrefsDispatcher()
    {
    }
        
    public JettysPrefsDispatcher(ConfigurationHelper confHelper)
    {
        super(confHelper);
    }
    
    /**
     * Redirects the inherited setTransportPrefs to the https configuration, so port, thread and
     * read-time settings apply to it too.
     */
    protected TransportConfig getConfiguration()
    {
        return confHelper.getHttpsServerConfig();
    }
    
    
    /**
     * Sets the preferences.
     * @param tPrefs the new preferences.
     * @throws AdminServiceException if it fails.
     */
    public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException 
    {    
        JettysPrefs jettys = (JettysPrefs)tPrefs;
        HttpsServerConfig conf = (HttpsServerConfig)getConfiguration();
        String tmpS = null;
        
        // Alias and password are passed on even when null, unlike the optional fields, so a null
        // here reaches the configuration setter.
        tmpS = jettys.getAlias();
        conf.setAlias(tmpS);
        
        tmpS = jettys.getPassword();
        conf.setPassword(tmpS);
                       
        // A null value leaves the current client-auth setting as it is.
        Boolean tmpB = jettys.getNeedsClientAuth();
        if(tmpB != null)
            conf.setNeedsClientAuth(tmpB);

        // Applies the Jetty fields to the https configuration, then the start or stop step.
        super.setTransportPrefs(tPrefs);
    }
    
    /**
     * Does https, jetty server handle this transport
     * @param config transport's configuration
     * @return true if dispatcher handles this transport, false otherwise
     */
    public boolean handlesTransport(TransportConfig config)
    {
        // Accepts either of the two https class names; anything else gives false.
        if(! "com.garnetor.transport.https.Https".equals(config.getClassName()) && 
           ! "com.garnetor.transport.https.server.Jettys".equals(
                   config.getClassName()))
        {
            return false;
        }
        return true;
    }
   
    
    /**
     * Creates the jettys preferences.
     * @param prefs the taggedstructure where to place them.
     * @param conf the jettys configuration.
     * @return structure containing jettys preferences.
     * @throws PreferencesException if it fails.
     */
    public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException
    {
      // As in the http version, conf is not used; the "https" transport's configuration and
      // started state are read.
      JettysPrefs jettys = new JettysPrefs(JettysPrefsDispatcher.class.getName(),
                                           confHelper.getHttpsServerConfig(),
                                           confHelper.getTransportRepository().getTransport("https").isStarted());
      
      
      TaggedStructure result = jettys.toTaggedStructure(prefs);
      return result;
    }
    
    
     /**
     * Sets the jettys preferences.
     * @param prefs the preferences.
     * @throws AdminServiceException if it fails.
     * 
     */
     public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException
     {
         JettysPrefs jettys = new JettysPrefs(prefs);
         setTransportPrefs(jettys);
     }    
    
}
