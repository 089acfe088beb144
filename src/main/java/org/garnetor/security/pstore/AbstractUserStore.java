package org.garnetor.security.pstore;

/**
 * Base of the user stores.
 */
public abstract class AbstractUserStore implements UserStore {

    /**
     * Tells of a deleted user; a store whose users are granted elsewhere hooks in here (the
     * policy grants of a user are removed by the admin service that deletes it).
     */
    protected void fireDeleteUserAction(String userId) {
    }
}
