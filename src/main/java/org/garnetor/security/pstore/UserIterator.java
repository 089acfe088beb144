package org.garnetor.security.pstore;

/**
 * Goes through users of a store.
 */
public interface UserIterator {

    boolean hasNext();

    UserEntry next();
}
