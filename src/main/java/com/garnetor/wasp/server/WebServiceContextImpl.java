/*
 * Answers the queries a service makes about the call it is serving by delegating to one endpoint
 * and one service instance. Names, the id and service configuration come from the endpoint; the
 * life cycle, instance name, instance configuration and root path come from the instance.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;

import java.util.HashMap;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;

/**
 * The context of one call: the endpoint and the service instance that answer it.
 */
class WebServiceContextImpl extends WebServiceContext
{
    private static final Category log = Category.getCategory(WebServiceContextImpl.class.getName());

    private ServiceEndpoint endpoint;

    private ServiceInstance instance;

    /**
     * getContextData hands out this same map, so changes by one caller are seen by all others
     * using this context.
     */
    private Map contextData = new HashMap();

    WebServiceContextImpl(ServiceEndpoint endpoint, ServiceInstance instance)
    {
        this.endpoint = endpoint;
        this.instance = instance;
    }

    public String getContextId()
    {
        // Both the context id and the service name are the endpoint path, so they are always
        // equal.
        return endpoint.getPath();
    }

    public LifeCycleService getLifeCycleService()
    {
        // The service instance is itself the life cycle service.
        return instance;
    }

    public String getServiceName()
    {
        return endpoint.getPath();
    }

    public String getServiceInstanceName()
    {
        return instance.getName();
    }

    public Configurable getServiceInstanceConfigurable()
    {
        return instance.getConfigurable();
    }

    public Configurable getServiceConfigurable()
    {
        return endpoint.getConfigurable();
    }

    /**
     * The package directory of the service.
     */
    public String getRootPath()
    {
        // The root path comes from the instance's configuration, not from the endpoint's.
        return instance.getConfigurable().getReferenceLocation();
    }

    public Map getContextData()
    {
        return contextData;
    }

    public void log(String message)
    {
        // Prefixing the endpoint path lets log lines from different services be told apart.
        log.info(endpoint.getPath() + ": " + message);
    }

    public void log(String message, Throwable err)
    {
        log.error(endpoint.getPath() + ": " + message, err);
    }
}
