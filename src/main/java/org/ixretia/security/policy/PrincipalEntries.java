package org.ixretia.security.policy;

import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Principals found in the policy, one after the other; a null one stands for everyone.
 */
public class PrincipalEntries implements Iterator, Serializable {

    public Principal[] principals;

    public int position;

    public PrincipalEntries() {
    }

    public PrincipalEntries(Collection principals) {
        this.principals = (Principal[]) principals.toArray(new Principal[principals.size()]);
    }

    public boolean hasNext() {
        return principals != null && position < principals.length;
    }

    public Object next() {
        return getPrincipal();
    }

    /**
     * The next principal.
     */
    public Principal getPrincipal() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return principals[position++];
    }
}
