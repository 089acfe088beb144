/*
 * Represents one deployed service binding. It holds the binding's configuration entry, whose name
 * is the endpoint path, and from it derives, on demand, the WSDL port used to map SOAP requests, a
 * copy of the WSDL with rewritten addresses, and a processing configuration. ServiceManager finds
 * endpoints by path: it calls getWsdl for WSDL requests, and getPortInfo, getSerializationID,
 * getInterceptorsID and getEndpointConfiguration for calls. getEndpointConfiguration builds the
 * nested EndpointConfiguration once and fills the endpoint's chain in the shared
 * InterceptorRepository at that moment. The lazily built fields are guarded by the endpoint's
 * monitor.
 */
package com.garnetor.wasp.server;

import com.garnetor.Namespaces;
import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.ServiceEndpointConfigurationImpl;
import com.garnetor.wasp.client.ClientStubConfigurationImpl;
import com.ixretia.security.server.AZServiceMediator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Context;
import org.garnetor.wasp.client.config.ClientStubConfiguration;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.InterceptorRepository;
import org.garnetor.wasp.server.ServiceMediator;
import org.garnetor.wasp.server.WSContext;
import org.garnetor.wasp.server.config.ServiceBindingConfig;
import org.garnetor.wasp.server.config.ServiceEndpointConfiguration;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A service endpoint: the binding of an endpoint path to a service instance, with the port of
 * its WSDL that maps the requests to the instance's methods.
 */
public class ServiceEndpoint implements WSContext
{
    private Configurable config;

    /**
     * The same entry seen as a binding. It is narrowed once in the constructor and then read for
     * the WSDL, the authorization flag, the transport interceptors and the class reference.
     */
    private ServiceBindingConfig bindingConfig;

    /**
     * Cached after the first successful search. It stays null when the search throws, so the next
     * call searches again.
     */
    private SOAPPortInfo portInfo;

    /**
     * Built on the first getEndpointConfiguration call. getSerializationID reads this field
     * without building it.
     */
    private EndpointConfiguration endpointConfiguration;

    private ClientStubConfiguration clientConfiguration;

    /**
     * ServiceManager.handle passes this map to the security runtime on every request, so several
     * request threads can reach it at once; hence the synchronized wrapper.
     */
    private Map contextData = Collections.synchronizedMap(new HashMap());

    /** The chain whose interceptors every endpoint's connections pass first. */
    private static final String SERVER_TRANSPORT_INTERCEPTORS = "serverTransportInterceptors";

    /**
     * The manager makes an endpoint when it adds a binding entry whose path it does not hold yet.
     */
    ServiceEndpoint(Configurable config)
    {
        this.config = config;
        bindingConfig = (ServiceBindingConfig) config.narrow(ServiceBindingConfig.class);
    }

    public String getPath()
    {
        // The entry's name is the path, and it is also the key under which ServiceManager stores
        // this endpoint.
        return config.getName();
    }

    public Configurable getConfigurable()
    {
        return config;
    }

    public ServiceBindingConfig getBindingConfig()
    {
        return bindingConfig;
    }

    /**
     * The URL of the endpoint's WSDL file in its package.
     */
    String getWsdlLocation() throws Exception
    {
        ServiceBindingConfig.Wsdl wsdl = bindingConfig.getWsdl();
        // A binding without a wsdl element, or with one that names no file, has no WSDL URL.
        // removeServiceBinding relies on this exception to skip its cache cleanup.
        if (wsdl == null || wsdl.getFile() == null)
        {
            throw new InvalidWSDLException("The endpoint " + getPath() + " has no WSDL");
        }
        // The trailing slash makes the package location act as a directory, so the relative file
        // name resolves beneath it instead of replacing its last segment. For example, the
        // location file:/apps/pkg with the file wsdl/a.wsdl gives file:/apps/pkg/wsdl/a.wsdl.
        return new URL(new URL(config.getReferenceLocation() + "/"), wsdl.getFile()).toExternalForm();
    }

    /**
     * The port of the WSDL service named by the binding (its first SOAP port).
     */
    public synchronized SOAPPortInfo getPortInfo() throws Exception
    {
        if (portInfo == null)
        {
            // A binding that names no service accepts every service in the WSDL, so the first one
            // with a suitable port is used.
            QName serviceName = bindingConfig.getWsdl().getService();
            SOAPServiceInfo[] services = SOAPServiceInfoCache.getServiceInfos(getWsdlLocation());
            // Both loops stop as soon as portInfo is set. The first matching service wins, and
            // within it the first port that has a binding extensibility element.
            for (int i = 0; i < services.length && portInfo == null; i++)
            {
                if (serviceName == null || serviceName.equals(services[i].getServiceQName()))
                {
                    SOAPPortInfo[] ports = services[i].getPortInfos();
                    for (int k = 0; k < ports.length && portInfo == null; k++)
                    {
                        // A port whose binding extensibility element QName is null is passed over.
                        if (ports[k].getBindingExtensibilityElementQName() != null)
                        {
                            portInfo = ports[k];
                        }
                    }
                }
            }
            // This throws before anything is cached, so a failed search is retried on the next
            // call.
            if (portInfo == null)
            {
                throw new InvalidWSDLException("No SOAP port of " + serviceName + " in " + getWsdlLocation());
            }
        }
        return portInfo;
    }

    /**
     * The WSDL with the addresses of its SOAP ports set to the URL the endpoint is called at.
     */
    byte[] getWsdl(String endpointURL) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // With DOCTYPE declarations disallowed, a WSDL that contains one fails to parse. The WSDL
        // request then gets a 500 answer instead of the document.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc;
        InputStream in = new URL(getWsdlLocation()).openStream();
        try
        {
            doc = factory.newDocumentBuilder().parse(in);
        }
        finally
        {
            in.close();
        }
        // Address elements of both SOAP namespaces get the endpoint URL. Address elements of any
        // other namespace keep their location.
        String[] bindings = {Namespaces.SOAP_NS, Namespaces.SOAP12_NS};
        for (int b = 0; b < bindings.length; b++)
        {
            NodeList addresses = doc.getElementsByTagNameNS(bindings[b], "address");
            for (int i = 0; i < addresses.getLength(); i++)
            {
                ((Element) addresses.item(i)).setAttribute("location", endpointURL);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transformer serializes the changed DOM. The file is parsed and rewritten on
        // every call, because nothing here is cached.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    public synchronized ServiceEndpointConfiguration getEndpointConfiguration()
    {
        if (endpointConfiguration == null)
        {
            // This is built once, so the mediator and the interceptor chain below reflect the
            // binding as it is on the first call.
            endpointConfiguration = new EndpointConfiguration(getPath());
            if (bindingConfig.isAuthorizationRequired())
            {
                // The mediator joins the list that ServiceManager hands to the protocol handler
                // with each call.
                endpointConfiguration.addMediator(AZServiceMediator.getSingleton());
            }
            InterceptorRepository interceptors = (InterceptorRepository) Context.getInstance("org.garnetor.wasp.InterceptorRepository");
            String id = endpointConfiguration.getInterceptorsID(true);
            // The id is cleared before it is filled, so interceptors registered under it earlier
            // are not kept ahead of the copies added below.
            interceptors.removeChain(id);
            InterceptorChain chain = interceptors.getChain(id);
            // Order matters: the server-wide transport chain's entries come first, then those of
            // the binding's chain. A null name, such as a binding that names no chain, adds
            // nothing.
            String[] parts = {SERVER_TRANSPORT_INTERCEPTORS, bindingConfig.getTransportInterceptors()};
            for (int p = 0; p < parts.length; p++)
            {
                InterceptorChain part = parts[p] == null ? null : interceptors.getChain(parts[p]);
                for (int i = 0; part != null && i < part.size(); i++)
                {
                    // Entries are copied by name and direction, so the endpoint's chain reflects
                    // both source chains as they are at this moment.
                    chain.add(part.getName(i), part.getDirection(i));
                }
            }
        }
        return endpointConfiguration;
    }

    /**
     * The serialization ID of the endpoint, null while its configuration sets none.
     */
    String getSerializationID()
    {
        // This reads the field directly and never builds the configuration. With create set to
        // false, the id exists only after a type mapping or schema location has been set.
        return endpointConfiguration == null ? null : endpointConfiguration.getSerializationID(false);
    }

    /**
     * The id of the interceptor chain of the endpoint's connections.
     */
    String getInterceptorsID()
    {
        // Unlike getSerializationID, this builds the configuration if needed, and building it is
        // what fills the chain stored under this id.
        return ((EndpointConfiguration) getEndpointConfiguration()).getInterceptorsID(false);
    }

    public synchronized ClientStubConfiguration getDefaultClientConfiguration()
    {
        if (clientConfiguration == null)
        {
            // Created on first use and returned unchanged afterwards.
            clientConfiguration = new ClientStubConfigurationImpl();
        }
        return clientConfiguration;
    }

    public Map getContextData()
    {
        return contextData;
    }

    /**
     * Thrown when the WSDL of an endpoint can't be had.
     */
    static class InvalidWSDLException extends Exception
    {
        InvalidWSDLException(String message)
        {
            super(message);
        }
    }

    /**
     * The processing configuration of the endpoint, kept in the runtime's repositories under an ID
     * made from its path when the first entry is added.
     */
    static class EndpointConfiguration extends ServiceEndpointConfigurationImpl
    {
        private String path;

        private String id;

        private List mediators = new ArrayList();

        private boolean portTypeMappingPassingEnabled;

        private boolean instanceIDEnabled;

        private boolean polymorphismEnabled;

        private boolean multirefsEnabled;

        private String defaultProtocol;

        EndpointConfiguration(String path)
        {
            this.path = path;
        }

        /**
         * The serialization, fault and header ids all share this one id, so they name a single
         * repository entry. It is made only when create is true; for example, the path /Foo gives
         * endpoint:/Foo.
         */
        private synchronized String getID(boolean create)
        {
            if (id == null && create)
            {
                id = "endpoint:" + path;
            }
            return id;
        }

        public String getSerializationID(boolean create)
        {
            return getID(create);
        }

        public String getFaultID(boolean create)
        {
            return getID(create);
        }

        public String getHeadersID(boolean create)
        {
            return getID(create);
        }

        /**
         * The chain of the endpoint's connections: the server's transport interceptors, then those
         * of the binding's chain, then those added at run time.
         */
        public String getInterceptorsID(boolean create)
        {
            // The create flag is ignored and the id always exists. For example, /Foo gives
            // interceptors:/Foo, so the chain can be filled before any other id is made.
            return "interceptors:" + path;
        }

        public void setTypeMapping(QName qname, String className)
        {
            // Passing true brings the shared id into existence, which is what later makes
            // getSerializationID(false) non-null. sRepo comes from the superclass.
            sRepo.setTypeMapping(getID(true), "java", qname, className);
        }

        public void setSchemaLocation(String namespace, String location)
        {
            sRepo.setSchemaLocation(getID(true), namespace, location);
        }

        public void setPortTypeMappingPassingEnabled(boolean b)
        {
            portTypeMappingPassingEnabled = b;
        }

        public boolean isPortTypeMappingPassingEnabled()
        {
            return portTypeMappingPassingEnabled;
        }

        public void setInstanceIDEnabled(boolean enabled)
        {
            instanceIDEnabled = enabled;
        }

        public boolean isInstanceIDEnabled()
        {
            return instanceIDEnabled;
        }

        public void setPolymorphismEnabled(boolean b)
        {
            polymorphismEnabled = b;
        }

        public boolean isPolymorphismEnabled()
        {
            return polymorphismEnabled;
        }

        public void setMultirefsEnabled(boolean b)
        {
            multirefsEnabled = b;
        }

        public boolean isMultirefsEnabled()
        {
            return multirefsEnabled;
        }

        public String getDefaultProtocol()
        {
            return defaultProtocol;
        }

        public void setDefaultProtocol(String protName)
        {
            defaultProtocol = protName;
        }

        public synchronized void addMediator(ServiceMediator mediator)
        {
            // Adding a mediator that is already present leaves the list unchanged.
            if (!mediators.contains(mediator))
            {
                mediators.add(mediator);
            }
        }

        public synchronized void removeMediator(ServiceMediator mediator)
        {
            mediators.remove(mediator);
        }

        public synchronized ServiceMediator[] getMediators()
        {
            // A copy is returned, so callers iterating the array are unaffected by later adds or
            // removes.
            return (ServiceMediator[]) mediators.toArray(new ServiceMediator[mediators.size()]);
        }
    }
}
