package org.garnetor.wasp.server;

import java.util.Map;

import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;

/**
 * A deployed service as the runtime sees it.
 */
public interface WSContext {

    ServiceEndpointConfiguration getEndpointConfiguration();

    /**
     * The configuration of the client stubs that the service makes.
     */
    ClientStubConfiguration getDefaultClientConfiguration();

    /**
     * The data kept with the service endpoint, such as its security settings.
     */
    Map getContextData();
}
