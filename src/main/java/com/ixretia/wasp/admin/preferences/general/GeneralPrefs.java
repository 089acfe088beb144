/*
 * Carries the general server preferences. It is built from a plain value or read from a tagged
 * structure, and written back with toTaggedStructure. Both directions use the single template
 * below.
 */
package com.ixretia.wasp.admin.preferences.general;

import java.io.Serializable;

import org.ixretia.wasp.admin.preferences.TaggedStructure;
import org.ixretia.wasp.admin.preferences.TaggedValue;
import org.ixretia.wasp.admin.preferences.TaggedValueTempl;

/**
 * General server preferences: the default time to live of services.
 */
public class GeneralPrefs implements Serializable {

    /**
     * The key "defaultServiceTTL" with the LONG type is used for both reading and writing the
     * value.
     */
    public static final TaggedValueTempl tvDEFAULT_SERVICE_TTL = new TaggedValueTempl("defaultServiceTTL", TaggedValue.LONG, "Default Service TTL", true);

    protected long defaultServiceTTL;

    public GeneralPrefs(long defaultServiceTTL) {
        this.defaultServiceTTL = defaultServiceTTL;
    }

    public GeneralPrefs(TaggedStructure prefs) {
        // The value is cast to Long and unboxed, so if readValue yields null, this throws a
        // NullPointerException.
        defaultServiceTTL = ((Long) prefs.readValue(tvDEFAULT_SERVICE_TTL)).longValue();
    }

    public long getDefaultServiceTTL() {
        return defaultServiceTTL;
    }

    /**
     * Writes into the caller's structure and returns the same object.
     */
    public TaggedStructure toTaggedStructure(TaggedStructure prefs) {
        prefs.writeValue(tvDEFAULT_SERVICE_TTL, new Long(defaultServiceTTL));
        return prefs;
    }
}
