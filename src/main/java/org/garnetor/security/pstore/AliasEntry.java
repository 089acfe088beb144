package org.garnetor.security.pstore;

import java.io.Serializable;

/**
 * An alias of the key store and whether it holds a key (else a certificate).
 */
public class AliasEntry implements Serializable {

    public String alias;

    public boolean keyEntry;

    public AliasEntry() {
    }

    public AliasEntry(String alias, boolean keyEntry) {
        this.alias = alias;
        this.keyEntry = keyEntry;
    }
}
