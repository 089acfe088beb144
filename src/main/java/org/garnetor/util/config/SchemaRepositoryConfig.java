package org.garnetor.util.config;

/**
 * The schemas of a schema repository.
 */
public interface SchemaRepositoryConfig {

    SchemaConfig[] getSchemas();
}
