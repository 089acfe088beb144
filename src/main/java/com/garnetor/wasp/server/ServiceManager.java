package com.garnetor.wasp.server;

import java.util.ArrayList;
import java.util.List;

import org.garnetor.wasp.config.EndpointCreationListener;

/**
 * The server's manager of deployed services; it tells the registered listeners of each service
 * endpoint it creates.
 */
public class ServiceManager
{
    private List creationListeners = new ArrayList();

    public synchronized void registerServiceCreationListener(EndpointCreationListener listener)
    {
        creationListeners.add(listener);
    }
}
