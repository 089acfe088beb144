package org.garnetor.security.pstore;

import java.util.Iterator;
import java.util.Map;

/**
 * Users by id, each with named properties ("password", ...). A property name is supported when the
 * store has a serializer for it.
 */
public interface UserStore {

    Iterator getSupportedAttributes();

    PropertySerializer getPropertySerializer(String propertyKey) throws UserStoreException;

    void setPropertySerializer(String propertyKey, PropertySerializer serializer) throws UserStoreException;

    UserIterator getUsers();

    /**
     * The users whose properties hold every entry of the filter.
     */
    UserIterator getUsers(Map filter);

    String[] getUserIds();

    /**
     * The properties of the user, null if there is no such user.
     */
    Map getUserProperties(String userId) throws UserStoreException;

    Object getUserProperty(String userId, String key) throws UserStoreException;

    /**
     * Sets the given properties of the user (the others stay), making the user if it is not there.
     */
    void setUserProperties(String userId, Map properties) throws UserStoreException;

    void setUserProperty(String userId, String key, Object value) throws UserStoreException;

    void removeUserProperty(String userId, String key) throws UserStoreException;

    void deleteUser(String userId) throws UserStoreException;

    /**
     * Whether the user is there and its properties hold every entry of the filter.
     */
    boolean hasUser(String userId, Map filter);

    void setUserStoreSource(UserStoreSource source);
}
