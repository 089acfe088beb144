package com.garnetor.wasp.client;

import com.garnetor.wasp.InitialReferencesRegistrar;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;

/**
 * The one module of the light start (com.garnetor.wasp.ConnectorBoot): it is loaded with the
 * entry module:Connector and registered in Context as com.garnetor.wasp.client.Connector. It
 * registers the client's WebServiceLookup.
 */
public class Connector implements Module {

    private Configurable config;

    public void load(Configurable config) {
        this.config = config;
        InitialReferencesRegistrar.addInitialReference("org.garnetor.webservice.client.WebServiceLookup", new WebServiceLookupImpl());
    }

    public void init() {
    }

    public void destroy() {
        config = null;
    }
}
