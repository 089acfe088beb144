package com.ixretia.wasp.admin.preferences.dispatch.transport.dispatch;

import com.ixretia.wasp.admin.preferences.transport.TransportPrefs;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.AdminServiceException;
import org.ixretia.wasp.admin.preferences.PreferencesException;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * All transport specific prefs dispatchers must implements this class.
 */
public interface TransportSpecificPrefsDispatcher extends Cloneable 
{ 

        /**
         * Inits dispatcher.
         * @param name the name of the transport the dispatcher is going to dispatch.
         */
        public void init(String name);

        /**
         * Sets the transport preferences. This method should
         * be called only when the preferences were created before.
         * @param tPrefs the new preferences.
         * @throws AdminServiceException if it fails.
         */
        public void setTransportPrefs(TransportPrefs tPrefs) throws AdminServiceException;

        /**
         * Says if the transport is handled by this dispatcher, based on transport
         * configuration.
         * @param config transport's configuration
         * @return true if dispatcher handles this transport, false otherwise
         */
        boolean handlesTransport(TransportConfig config);

        /**
         * Sets the transport specific preferences.
         * @param prefs the services specific preferences.
         * @throws AdminServiceException if it fails.
         */ 
        void setTransPrefs(TaggedStructure prefs) throws AdminServiceException;

        /**
         * Creates the transport specific preferences. 
         * @param prefs the services specific preferences.
         * @param conf the transport configuration.
         * @throws PreferencesException if it fails.
         * @return the transport specific preferences
         */

        public TaggedStructure createTransPrefs(TaggedStructure prefs, TransportConfig conf) 
            throws PreferencesException;
        
        /**
         * Clones this instance using Object.clone().
         * @return cloned instance.
         */
        public Object clone();
}
