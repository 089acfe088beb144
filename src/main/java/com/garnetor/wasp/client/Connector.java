package com.garnetor.wasp.client;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

/**
 * The one module of the light start (com.garnetor.wasp.ConnectorBoot): it is loaded with the
 * entry module:Connector and registered in Context as com.garnetor.wasp.client.Connector.
 */
public class Connector implements Module {

    private Configurable config;

    public void load(Configurable config) {
        this.config = config;
    }

    public void init() {
    }

    public void destroy() {
        config = null;
    }
}
