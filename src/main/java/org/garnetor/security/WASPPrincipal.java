/*
 * Immutable, serializable principal known only by its name string.
 */
package org.garnetor.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user of the server's user store, known by its user id.
 */
public class WASPPrincipal implements Principal, Serializable {

    private final String name;

    public WASPPrincipal(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Equality and hash go through String.valueOf, so a null name acts as "null": two null-named
     * principals are equal, and one equals a principal named "null".
     */
    public boolean equals(Object object) {
        return object instanceof WASPPrincipal && String.valueOf(name).equals(String.valueOf(((WASPPrincipal) object).name));
    }

    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    public String toString() {
        return "WASPPrincipal[" + name + "]";
    }
}
