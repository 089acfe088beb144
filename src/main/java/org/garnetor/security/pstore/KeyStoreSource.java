package org.garnetor.security.pstore;

/**
 * Where a key store keeps its entries.
 */
public interface KeyStoreSource {
}
