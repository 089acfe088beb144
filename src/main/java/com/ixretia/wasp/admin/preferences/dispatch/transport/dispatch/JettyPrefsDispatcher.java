package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.ConfigurationHelper;
import com.ixretia.wasp.admin.preferences.transport.JettyPrefs;
import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.HttpServerConfig;
import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * This class dispatches the TransportPrefs operations on Jetty transport.
 *
 * @see com.ixretia.wasp.admin.preferences.transport.JettyPrefs
 */
public class JettyPrefsDispatcher extends ServerTransportSpecificPrefsDispatcher
{
    public JettyPrefsDispatcher()
    {
    }
    
    public JettyPrefsDispatcher(ConfigurationHelper confHelper)
    {
        super(confHelper);
    }
    
    /**
     * Returns jetty transport configuration.
     * @return jetty transport configuration.
     */
    protected TransportConfig getConfiguration()
    {
        return confHelper.getHttpServerConfig();
    }

    /**
     * Sets the preferences.
     * @param tPrefs the new preferences.
     * @throws AdminServiceException if it fails.
     */
    public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException 
    {    
        JettyPrefs jetty = (JettyPrefs)tPrefs;
        // getConfiguration is virtual, so when reached from JettysPrefsDispatcher this reads the
        // https configuration, and port and thread settings are written there instead.
        HttpServerConfig conf = (HttpServerConfig)getConfiguration();
        Integer tmp = null;
        // A null getter value means "leave unchanged"; only the values present in the preferences
        // overwrite the configuration.
        tmp = jetty.getPort();
        if(tmp != null)
            conf.setPort(tmp);
        tmp = jetty.getMinThreads();
        if(tmp != null)
            conf.setMinThreads(tmp);
        tmp = jetty.getMaxThreads();
        if(tmp != null)
            conf.setMaxThreads(tmp);
        tmp = jetty.getMaxReadTime();
        if(tmp != null)
            conf.setMaxReadTime(tmp);
        
        // Runs after the configuration fields are written, so any start or stop of the transport
        // happens last. The superclass casts tPrefs to ServerTransportPrefs.
        super.setTransportPrefs(tPrefs);
    }
    
    /**
     * Does http, jetty server handle this transport
     * @param config transport's configuration
     * @return true if dispatcher handles this transport, false otherwise
     */
    public boolean handlesTransport(TransportConfig config)
    {
        // Accepts either of the two http class names; any other class name, including null, gives
        // false. config itself must not be null.
        if(! "com.garnetor.transport.http.Http".equals(config.getClassName()) && 
           ! "com.garnetor.transport.http.server.Jetty".equals(
                   config.getClassName()))
        {
            return false;
        }
        return true;
    }
        
    
    /**
     * Creates the jetty preferences.
     * @param prefs the taggedstructure where to place them.
     * @param conf the jetty configuration.
     * @return structure containing jetty preferences.
     * @throws PreferencesException if it fails.
     */
    public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) throws PreferencesException
    {
      // The conf argument is not used. The http server configuration and the started state of the
      // transport registered as "http" are read instead.
      JettyPrefs jetty = new JettyPrefs(JettyPrefsDispatcher.class.getName(),confHelper.getHttpServerConfig(),
                                        confHelper.getTransportRepository().getTransport("http").isStarted());
      
      TaggedStructure result = jetty.toTaggedStructure(prefs);
      return result;
    }
    
    
    /**
     * Sets the jetty preferences.
     * @param prefs the preferences.
     * @throws AdminServiceException if it fails.
     */
     public void setTransPrefs(TaggedStructure prefs) throws AdminServiceException
     {
         JettyPrefs jetty = new JettyPrefs(prefs);
         setTransportPrefs(jetty);
     }

}
