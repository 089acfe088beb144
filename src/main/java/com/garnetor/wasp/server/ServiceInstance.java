/*
 * Tracks one configured service instance: its state (Disabled, Stopped or Started) and the single
 * implementation object that serves its calls. getServiceObject makes the object lazily from the
 * configured class space and class name, initializes it, marks the instance Started and counts the
 * request. The object is discarded when its time to live passes, when setState moves the state
 * away from Started, or through disposeServiceInstance. All fields are guarded by the instance's
 * monitor, and ServiceManager drives the instance through setState and getServiceObject.
 */
package com.garnetor.wasp.server;

import com.garnetor.wasp.ClassSpace;
import com.garnetor.wasp.ClassSpaceHelper;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.server.ServiceState;
import org.garnetor.wasp.server.config.ServiceInstanceConfig;
import org.garnetor.webservice.server.Initializable;
import org.garnetor.webservice.server.LifeCycleController;
import org.garnetor.webservice.server.LifeCycleService;
import org.garnetor.webservice.server.WebServiceContext;

/**
 * A deployed service instance: its state, and the one object of its class that serves its calls,
 * made on the first call after a start and disposed of when stopped or when its time to live is
 * over.
 */
public class ServiceInstance implements LifeCycleService
{
    private Configurable config;

    private ServiceInstanceConfig instanceConfig;

    private ServiceState state;

    /**
     * While this is non-null the state is Started. The reverse need not hold, since start sets
     * Started before any object exists.
     */
    private Object object;

    /** The absolute time (ms) after which the object is disposed of; 0 for never. */
    private long expires;

    /**
     * The manager's default time to live in ms. Zero or a negative value means objects never
     * expire.
     */
    private long defaultTTL;

    private int requests;

    private LifeCycleController controller;

    ServiceInstance(Configurable config, long defaultTTL)
    {
        this.config = config;
        this.defaultTTL = defaultTTL;
        instanceConfig = (ServiceInstanceConfig) config.narrow(ServiceInstanceConfig.class);
        // A disabled entry starts Disabled. Any other starts Stopped until a call or an explicit
        // start.
        state = instanceConfig.isDisabled() ? ServiceState.Disabled : ServiceState.Stopped;
    }

    public String getName()
    {
        return config.getName();
    }

    public Configurable getConfigurable()
    {
        return config;
    }

    public synchronized ServiceState getState()
    {
        return state;
    }

    synchronized void setState(ServiceState state)
    {
        // Leaving Started disposes the current object, which does nothing when there is none.
        // Setting Started, or setting one non-Started state over another, keeps the object.
        if (state != ServiceState.Started && this.state == ServiceState.Started)
        {
            disposeServiceInstance(object);
        }
        this.state = state;
    }

    public synchronized int getRequestsCount()
    {
        return requests;
    }

    /**
     * The object that serves a call, made (and initialized with the context) when there is none.
     */
    synchronized Object getServiceObject(WebServiceContext context) throws Exception
    {
        if (state == ServiceState.Disabled)
        {
            throw new DisabledServiceException("Service instance " + getName() + " is disabled");
        }
        // When expires is zero the object never ages out. Otherwise it is replaced on the first
        // call after the deadline: an object made at t=1000 with a time to live of 500 is replaced
        // by a call at t=1501.
        if (object != null && expires != 0 && System.currentTimeMillis() > expires)
        {
            disposeServiceInstance(object);
        }
        if (object == null)
        {
            ClassSpace classSpace = ClassSpaceHelper.getClassSpace(instanceConfig.getClassSpace(),
                config.getReferenceLocation());
            // The class needs a no-argument constructor. Any failure here propagates and leaves
            // object null, so the next call tries again.
            Object created = classSpace.getClass(Object.class, instanceConfig.getClassName()).getDeclaredConstructor().newInstance();
            if (created instanceof Initializable)
            {
                ((Initializable) created).init(context);
            }
            // The object is stored only after init returns, so an object whose init throws is
            // never served.
            object = created;
            expires = defaultTTL > 0 ? System.currentTimeMillis() + defaultTTL : 0;
            state = ServiceState.Started;
        }
        requests++;
        return object;
    }

    public synchronized LifeCycleController registerLifeCycleController(LifeCycleController controller)
    {
        LifeCycleController old = this.controller;
        this.controller = controller;
        return old;
    }

    public synchronized void setServiceInstanceTTL(Object serviceInstance, long abstime)
    {
        // The deadline changes only for the current object, so a stale reference cannot move the
        // live object's deadline.
        if (serviceInstance == object)
        {
            expires = abstime;
        }
    }

    public synchronized void disposeServiceInstance(Object serviceInstance)
    {
        // The identity check makes disposing of a null or stale object do nothing.
        if (serviceInstance == null || serviceInstance != object)
        {
            return;
        }
        object = null;
        expires = 0;
        // Only Started drops to Stopped, so disposal never changes a Disabled state.
        if (state == ServiceState.Started)
        {
            state = ServiceState.Stopped;
        }
        // destroy runs after the fields are cleared, so even if it throws, the instance no longer
        // holds the object.
        if (serviceInstance instanceof Initializable)
        {
            ((Initializable) serviceInstance).destroy();
        }
    }
}
