/*
 * Holds an updateable policy's implementation class name and properties for the admin preferences,
 * filled from a config policy or a stored structure. Storage and hashing are inherited from the
 * parent class.
 */
package com.ixretia.wasp.admin.preferences.security;

import java.io.Serializable;

import org.garnetor.wasp.config.SecurityModuleConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;

/**
 * Admin preferences representaion of configuration data of
 * an updateable policy implementation.
 */
public class UpdateablePolicyPrefs extends PropertyProviderHolder  implements Serializable , SecurityModuleConfig.UpdateablePolicy {

    public UpdateablePolicyPrefs() {}

    public UpdateablePolicyPrefs(SecurityModuleConfig.UpdateablePolicy conf) {
        init(conf);
    }

    public UpdateablePolicyPrefs(TaggedStructure prefs) {
        init(prefs);
    }

    public void init(SecurityModuleConfig.UpdateablePolicy conf) {
        // Passes the policy's class and properties to the parent, so conf must be non-null.
        super.init(conf.getProviderClass(), conf.getProperties());
    }

    public String toString() {
        return "UpdPolicy["+"u "+super.toString()+" u]";
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        // Requires the other object to be an UpdateablePolicyPrefs before delegating, so a
        // parent-class instance holding the same data is not equal.
        if (o instanceof UpdateablePolicyPrefs) {
            return super.equals(o);
        } else {
            return false;
        }
    }
}
