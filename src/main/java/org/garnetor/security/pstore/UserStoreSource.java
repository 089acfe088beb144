package org.garnetor.security.pstore;

/**
 * Where a user store keeps its users.
 */
public interface UserStoreSource {
}
