/*
 * A Module that, on load, registers itself as the schema factory initial reference and creates
 * schema parsers and empty schemas on request; init and destroy do nothing.
 */
package com.garnetor.xml.schema;

import com.garnetor.wasp.InitialReferencesRegistrar;

import org.garnetor.config.Configurable;
import org.garnetor.util.RuntimeWrappedException;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.WaspInternalException;
import org.garnetor.xml.schema.Schema;
import org.garnetor.xml.schema.SchemaException;
import org.garnetor.xml.schema.SchemaFactory;
import org.garnetor.xml.schema.SchemaParser;

/**
 * The module that registers this factory as "org.garnetor.xml.schema.SchemaFactory".
 */
public class SchemaFactoryImpl implements SchemaFactory, Module {

    public SchemaParser newSchemaParser() {
        // Each call returns a new parser.
        return new SchemaParserImpl();
    }

    /**
     * An empty schema, whose parser loads the namespaces looked up in it later.
     */
    public Schema newSchema() {
        try {
            // SchemaException is checked and this method declares none, so it is wrapped in the
            // unchecked RuntimeWrappedException.
            return new SchemaParserImpl().getSchema();
        } catch (SchemaException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    public void load(Configurable config) throws WaspInternalException {
        InitialReferencesRegistrar.addInitialReference("org.garnetor.xml.schema.SchemaFactory", this);
    }

    public void init() throws WaspInternalException {
    }

    public void destroy() {
    }
}
