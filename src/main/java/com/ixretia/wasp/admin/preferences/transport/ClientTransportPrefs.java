/*
 * Base for client transport preferences: each constructor only forwards to TransportPrefs, and
 * serializing to a TaggedStructure adds a fixed status entry after the inherited values, which
 * every client transport subclass here inherits through its own super call.
 */
package com.ixretia.wasp.admin.preferences.transport;

import org.garnetor.transport.config.TransportConfig;
import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * Client transport properties.
 * 
 */
public class ClientTransportPrefs extends TransportPrefs {
    public static final TaggedValueTempl tvSTATUS = new TaggedValueTempl("status", TaggedValue.STRING, "Status");

    public ClientTransportPrefs() {
        super();
    }

    public ClientTransportPrefs(TaggedStructure prefs) {
        super(prefs);
    }

    public ClientTransportPrefs(String key, String name, String className, String classSpace) {
        super(key, name, className, classSpace);
    }

    public ClientTransportPrefs(String key, TransportConfig config) {
        super(key, config);
    }

    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        prefs = super.toTaggedStructure(prefs);
        // The same literal is written for every instance, so the status key labels the entry as a
        // client transport rather than carrying a per-instance value.
        prefs.writeValue(tvSTATUS, "Client transport");
        return prefs;
    }
}
