/*
 * Holds the server's service instances and endpoints in two maps, keyed by instance name and by
 * endpoint path, and routes transport requests to them. load publishes the manager and its
 * per-thread web service context as initial references and takes the instance and binding entries
 * already configured. init then installs the manager as the transport repository's handler, and
 * destroy removes it and stops every instance. handle finds the endpoint by path and serves its
 * WSDL for GET .../wsdl. For POST it runs the inbound interceptors, the security check, the
 * service or its protocol handler, and the outbound interceptors. Map access holds the manager's
 * monitor; state changes run on ServiceInstance after it is released.
 */
package com.garnetor.wasp.server;

import com.garnetor.debug.Category;
import com.garnetor.soap.SOAPProtocolHandler;
import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.ixretia.wasp.admin.AdminServiceImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.garnetor.config.Configurable;
import org.garnetor.config.Configurator;
import org.garnetor.security.server.Current;
import org.garnetor.transport.Connection;
import org.garnetor.transport.OutputMessage;
import org.garnetor.transport.TransportMethod;
import org.garnetor.transport.TransportRepository;
import org.garnetor.transport.server.ConnectionHandler;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.ProtocolRepository;
import org.garnetor.wasp.config.EndpointCreationListener;
import org.garnetor.wasp.interceptor.Interceptor;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.garnetor.wasp.server.Dispatcher;
import org.garnetor.wasp.server.InvalidEndpointPathException;
import org.garnetor.wasp.server.InvalidStateTransitionException;
import org.garnetor.wasp.server.ServiceInstanceNotFoundException;
import org.garnetor.wasp.server.ServiceState;
import org.garnetor.wasp.server.ServiceStateManager;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceManagerConfig;
import org.garnetor.webservice.CallContext;
import org.garnetor.webservice.server.EncodingIndependentService;
import org.garnetor.webservice.server.RawService;
import org.garnetor.webservice.server.XMLService;

/**
 * The server's manager of deployed services, the module ServiceManager. It keeps the service
 * instances and endpoints the package repository hands it (as the Dispatcher), changes their
 * states, and answers the requests of the server transports (as their ConnectionHandler): a POST
 * to an endpoint path is a call of its service, a GET of the path followed by /wsdl gives its WSDL.
 * It keeps the endpoint creation listeners registered with it; the listener type has no method,
 * so none is called.
 */
public class ServiceManager implements Module, Dispatcher, ServiceStateManager, ConnectionHandler
{
    private static final Category log = Category.getCategory(ServiceManager.class.getName());

    private List creationListeners = new ArrayList();

    /** Service instances by their encoded names. */
    private Map instances = new HashMap();

    /** Service endpoints by their paths. */
    private Map endpoints = new HashMap();

    /**
     * Holds one WebServiceContextImpl per request thread. It is set in handle, cleared in handle's
     * finally block, and published as threadlocal:WebServiceContext.
     */
    private ThreadLocal webServiceContext = new ThreadLocal();

    /**
     * This is null until load runs. addServiceInstance then falls back to a time to live of zero.
     */
    private ServiceManagerConfig config;

    /**
     * Registers the manager and takes the services of the configuration loaded so far.
     */
    public void load(Configurable config)
    {
        this.config = (ServiceManagerConfig) config.narrow(ServiceManagerConfig.class);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.server.ServiceManager", this);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.server.ServiceStateManager", this);
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.server.Dispatcher", this);
        InitialReferencesRegistrar.addInitialReference("threadlocal:WebServiceContext", webServiceContext);
        Configurator configurator = (Configurator) Context.getInstance("org.garnetor.config.Configurator");
        // Instances are added before bindings. The index t picks the method to call, so
        // ServiceInstance must stay at index 0.
        String[] types = {"ServiceInstance", "ServiceBinding", "GetServiceBinding"};
        for (int t = 0; t < types.length; t++)
        {
            Configurable[] entries = configurator.getTopEntries(types[t]);
            // A type with no entries may give null, which the loop condition treats as empty.
            for (int i = 0; entries != null && i < entries.length; i++)
            {
                if (t == 0)
                {
                    addServiceInstance(entries[i]);
                }
                else
                {
                    addServiceBinding(entries[i]);
                }
            }
        }
    }

    public void init()
    {
        ((TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository")).setHandler(this);
        new AdminServiceImpl().activateIdentityAssociations();
    }

    public void destroy()
    {
        // The repository is touched only if it is still registered.
        if (Context.isRegistered("org.garnetor.transport.TransportRepository"))
        {
            ((TransportRepository) Context.getInstance("org.garnetor.transport.TransportRepository")).setHandler(null);
        }
        // The names are copied first because removeServiceInstance changes the map during the
        // loop.
        String[] names = getServiceInstanceNames();
        for (int i = 0; i < names.length; i++)
        {
            removeServiceInstance(names[i]);
        }
    }

    public synchronized void registerServiceCreationListener(EndpointCreationListener listener)
    {
        creationListeners.add(listener);
    }

    // ---------------------------------------------------------------- Dispatcher

    public synchronized void addServiceInstance(Configurable config)
    {
        // A later entry with the same name replaces the earlier instance in the map.
        instances.put(config.getName(), new ServiceInstance(config, this.config == null ? 0 : this.config.getDefaultServiceTTL()));
    }

    public void removeServiceInstance(String name)
    {
        ServiceInstance instance;
        synchronized (this)
        {
            // Only the map removal holds the manager's lock. Stopping, which may call the object's
            // destroy, runs outside it.
            instance = (ServiceInstance) instances.remove(name);
        }
        if (instance != null)
        {
            instance.setState(ServiceState.Stopped);
        }
    }

    /**
     * Adds a ServiceBinding or GetServiceBinding entry; the two of one path are one endpoint.
     */
    public synchronized void addServiceBinding(Configurable config)
    {
        // The first entry for a path wins, so a GetServiceBinding with the same path as a
        // ServiceBinding shares that endpoint and its configuration.
        if (!endpoints.containsKey(config.getName()))
        {
            endpoints.put(config.getName(), new ServiceEndpoint(config));
        }
    }

    /**
     * Removes the endpoint and forgets its parsed WSDL, which a new package may replace.
     */
    public synchronized void removeServiceBinding(String name)
    {
        ServiceEndpoint endpoint = (ServiceEndpoint) endpoints.remove(name);
        try
        {
            if (endpoint != null)
            {
                // getWsdlLocation throws for an endpoint without a WSDL, and the empty catch below
                // absorbs that.
                SOAPServiceInfoCache.removeServiceInfos(endpoint.getWsdlLocation());
            }
        }
        catch (Exception e)
        {
            // an endpoint without a WSDL has nothing cached
        }
    }

    // ---------------------------------------------------------------- states

    public synchronized String[] getServiceInstanceNames()
    {
        // A snapshot array, so callers can iterate it while instances are added or removed.
        return (String[]) instances.keySet().toArray(new String[instances.size()]);
    }

    private synchronized ServiceInstance getInstance(String name) throws ServiceInstanceNotFoundException
    {
        ServiceInstance instance = (ServiceInstance) instances.get(name);
        if (instance == null)
        {
            throw new ServiceInstanceNotFoundException("No service instance " + name);
        }
        return instance;
    }

    public ServiceState getServiceState(String name) throws ServiceInstanceNotFoundException
    {
        return getInstance(name).getState();
    }

    public ServiceInstance getServiceInstanceObject(String name) throws ServiceInstanceNotFoundException, DisabledServiceException
    {
        ServiceInstance instance = getInstance(name);
        if (instance.getState().equals(ServiceState.Disabled))
        {
            throw new DisabledServiceException("Service instance " + name + " is disabled");
        }
        return instance;
    }

    public synchronized String[] getServiceEndpointsPaths(String name) throws ServiceInstanceNotFoundException
    {
        // This call is made only for its exception: an unknown name throws instead of giving an
        // empty array.
        getInstance(name);
        List paths = new ArrayList();
        for (Iterator i = endpoints.values().iterator(); i.hasNext();)
        {
            ServiceEndpoint endpoint = (ServiceEndpoint) i.next();
            // An endpoint belongs to an instance when its binding's class reference equals the
            // instance name.
            if (name.equals(endpoint.getBindingConfig().getClassRef()))
            {
                paths.add(endpoint.getPath());
            }
        }
        return (String[]) paths.toArray(new String[paths.size()]);
    }

    public synchronized WSContext getServiceEndpoint(String path) throws InvalidEndpointPathException
    {
        WSContext endpoint = (WSContext) endpoints.get(path);
        if (endpoint == null)
        {
            throw new InvalidEndpointPathException("No service endpoint " + path);
        }
        return endpoint;
    }

    public void enable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException
    {
        ServiceInstance instance = getInstance(name);
        // Enabling moves only Disabled to Stopped. An instance in any other state is left as it
        // is.
        if (instance.getState().equals(ServiceState.Disabled))
        {
            instance.setState(ServiceState.Stopped);
        }
    }

    public void disable(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException
    {
        // Disabling a Started instance disposes of its object through setState.
        getInstance(name).setState(ServiceState.Disabled);
    }

    public void start(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException
    {
        ServiceInstance instance = getInstance(name);
        if (instance.getState().equals(ServiceState.Disabled))
        {
            throw new InvalidStateTransitionException("Service instance " + name + " is disabled");
        }
        // This sets Started without making the object; the first call makes it.
        instance.setState(ServiceState.Started);
    }

    public void stop(String name) throws ServiceInstanceNotFoundException, InvalidStateTransitionException
    {
        ServiceInstance instance = getInstance(name);
        if (instance.getState().equals(ServiceState.Disabled))
        {
            throw new InvalidStateTransitionException("Service instance " + name + " is disabled");
        }
        instance.setState(ServiceState.Stopped);
    }

    // ---------------------------------------------------------------- requests

    /**
     * Answers a request of a server transport: the endpoint's transport interceptors see it, the
     * security runtime authenticates its caller (a refused one gets 401), and the protocol handler
     * (or a RawService itself) answers it.
     */
    public void handle(Connection connection) throws IOException
    {
        // Example: GET /svc/Foo/wsdl is cut to the path /svc/Foo and serves its WSDL. A POST to
        // /svc/Foo/wsdl looks for an endpoint at the full path.
        String path = connection.getURI().getPath();
        boolean wsdl = connection.getMethod() == TransportMethod.GET && path.endsWith("/wsdl");
        if (wsdl)
        {
            path = path.substring(0, path.length() - "/wsdl".length());
        }
        ServiceEndpoint endpoint;
        synchronized (this)
        {
            endpoint = (ServiceEndpoint) endpoints.get(path);
        }
        OutputMessage out = connection.getOutputMessage();
        if (endpoint == null)
        {
            // An unknown path gets 404 for both WSDL requests and calls.
            sendError(out, OutputMessage.SC_NOT_FOUND, "No service endpoint " + path);
            return;
        }
        if (wsdl)
        {
            String url = connection.getURI().toExternalForm();
            int end = url.indexOf('?');
            url = (end < 0 ? url : url.substring(0, end));
            url = url.substring(0, url.length() - "/wsdl".length());
            byte[] bytes;
            try
            {
                bytes = endpoint.getWsdl(url);
            }
            catch (Exception e)
            {
                log.error("No WSDL of " + path, e);
                sendError(out, OutputMessage.SC_INTERNAL_ERROR, e.toString());
                return;
            }
            out.setStatusCode(OutputMessage.SC_OK);
            out.setContentType("text/xml; charset=utf-8");
            out.write(bytes);
            out.close();
            return;
        }
        // Any method other than POST, including a GET of the plain path, gets 405.
        if (connection.getMethod() != TransportMethod.POST)
        {
            sendError(out, OutputMessage.SC_METHOD_NOT_ALLOWED, "A service endpoint answers POST");
            return;
        }
        ServiceInstance instance;
        synchronized (this)
        {
            // The instance may be missing. That is reported later through the protocol handler's
            // fail, after security has accepted the caller.
            instance = (ServiceInstance) instances.get(endpoint.getBindingConfig().getClassRef());
        }
        InterceptorChain chain = ((InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository"))
            .getChain(endpoint.getInterceptorsID());
        try
        {
            // Inbound interceptors run before authentication. One throwing SecurityException ends
            // the request with 403 before the security runtime is entered, so endRequest is not
            // needed there.
            intercept(connection, chain, 1);
        }
        catch (SecurityException e)
        {
            sendError(out, OutputMessage.SC_FORBIDDEN, e.getMessage());
            return;
        }
        Current security = Current.getInstance();
        try
        {
            // After a successful acceptRequest, the finally block below always calls endRequest. A
            // refused caller gets endRequest here, before the 401 answer.
            security.acceptRequest(path, endpoint.getContextData(), connection.getInputMessage().getStringHeader("Authorization"));
        }
        catch (SecurityException e)
        {
            security.endRequest();
            out.setStringHeader("WWW-Authenticate", Current.AUTHENTICATE_HEADER);
            sendError(out, OutputMessage.SC_UNAUTHORIZED, e.getMessage());
            return;
        }
        // Each call gets a fresh CallContext. The finally block clears it along with the web
        // service context, so the thread carries neither into its next request.
        ThreadLocal callContext = (ThreadLocal) Context.getInstance("threadlocal:CallContext");
        callContext.set(new CallContext());
        try
        {
            Object service = null;
            // Failures getting the service object are kept instead of thrown, so the protocol
            // handler can answer them as a fault of its protocol.
            Exception failure = null;
            try
            {
                if (instance == null)
                {
                    throw new ServiceInstanceNotFoundException("No service instance "
                        + endpoint.getBindingConfig().getClassRef());
                }
                WebServiceContextImpl context = new WebServiceContextImpl(endpoint, instance);
                webServiceContext.set(context);
                service = instance.getServiceObject(context);
            }
            catch (Exception e)
            {
                failure = e;
            }
            // A RawService answers the connection itself, so no protocol handler and no outbound
            // interceptors run. The finally block still clears the contexts. After a failure the
            // service is null, so this branch is skipped.
            if (service instanceof RawService)
            {
                ((RawService) service).process(connection);
                return;
            }
            SOAPProtocolHandler handler = (SOAPProtocolHandler) ((ProtocolRepository) Context
                .getInstance("org.garnetor.wasp.ProtocolRepository")).getProtocolHandler(endpoint.getBindingConfig().getProtocol());
            if (failure != null)
            {
                handler.fail(connection, failure);
            }
            else
            {
                // XML and encoding-independent services are given null port info. Other services
                // need the WSDL port, and an error looking it up ends in the 500 branch below.
                boolean raw = service instanceof XMLService || service instanceof EncodingIndependentService;
                handler.process(connection, raw ? null : endpoint.getPortInfo(), service, endpoint.getSerializationID(),
                    path, endpoint.getEndpointConfiguration().getMediators());
            }
            // Outbound interceptors run only after the handler returns normally. Any exception
            // above skips them.
            intercept(connection, chain, 2);
        }
        catch (IOException e)
        {
            // I/O errors go back to the transport unchanged. Other exceptions are logged and
            // answered with 500.
            throw e;
        }
        catch (Exception e)
        {
            log.error("Request to " + path + " failed", e);
            sendError(out, OutputMessage.SC_INTERNAL_ERROR, e.toString());
        }
        finally
        {
            webServiceContext.set(null);
            callContext.set(null);
            security.endRequest();
        }
    }

    /**
     * Calls the transport interceptors of the chain that see the direction (1 in, 2 out).
     */
    private static void intercept(Connection connection, InterceptorChain chain, int direction)
    {
        InterceptorRepository repository = (InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
        // A null chain means there are no interceptors to call. Entries whose interceptor is not a
        // TransportInterceptor are skipped.
        for (int i = 0; chain != null && i < chain.size(); i++)
        {
            Interceptor interceptor = repository.getInterceptor(chain.getName(i));
            // Direction is a bit mask, so an entry with direction 3 sees both the inbound pass (1)
            // and the outbound pass (2).
            if ((chain.getDirection(i) & direction) != 0 && interceptor instanceof TransportInterceptor)
            {
                ((TransportInterceptor) interceptor).intercept(connection, chain, i);
            }
        }
    }

    private static void sendError(OutputMessage out, int status, String message) throws IOException
    {
        // The message is closed after the body is written, which is why every caller returns right
        // after sendError.
        out.setStatusCode(status);
        out.setContentType("text/plain; charset=utf-8");
        out.write(message.getBytes("UTF-8"));
        out.close();
    }
}
