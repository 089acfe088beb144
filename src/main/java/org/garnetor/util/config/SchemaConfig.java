package org.garnetor.util.config;

/**
 * A schema entry of a schema repository.
 */
public interface SchemaConfig {
}
