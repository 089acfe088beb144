/*
 * Resolves JAX-RPC ports of one WSDL service to client stubs. getPort reads the parsed service
 * descriptions from SOAPServiceInfoCache, finds the service by QName, picks a port by name or by
 * how well it fits the interface, and asks WebServiceLookupImpl for the stub. The WSDL location
 * and service name set at construction are the only state. The call-creation and port-listing
 * methods throw ServiceException, while the two registry getters throw
 * UnsupportedOperationException.
 */
package com.garnetor.wasp.jaxrpc;

import com.garnetor.wasp.SOAPServiceInfoCache;
import com.garnetor.wasp.client.WebServiceLookupImpl;

import java.lang.reflect.Method;
import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.webservice.client.AsyncReceipt;

/**
 * A service of a WSDL document. A port is the client runtime's stub of one of the service's ports
 * for the service endpoint interface. Dynamic calls (Call), handlers and type mappings
 * aren't available.
 */
public class ServiceImpl implements Service {

    /**
     * Null for a service created without WSDL, in which case getPort fails at once.
     */
    protected URL wsdlDocumentLocation;
    protected QName serviceName;

    public ServiceImpl(URL wsdlDocumentLocation, QName serviceName) {
        this.wsdlDocumentLocation = wsdlDocumentLocation;
        this.serviceName = serviceName;
    }

    /**
     * The stub of the named port of the service, or, without a name, of the service's first port
     * whose binding has an operation for each method of the interface.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (wsdlDocumentLocation == null)
            throw new ServiceException("The service " + serviceName + " has no WSDL document");
        // The stub is returned as Remote, so an interface outside java.rmi.Remote is refused
        // before any WSDL is read.
        if (!Remote.class.isAssignableFrom(serviceEndpointInterface))
            throw new ServiceException(serviceEndpointInterface + " doesn't extend java.rmi.Remote");
        String wsdlURL = wsdlDocumentLocation.toExternalForm();
        SOAPServiceInfo[] services;
        try {
            // Any failure while reading or parsing the WSDL is rethrown as a ServiceException that
            // keeps the cause.
            services = SOAPServiceInfoCache.getServiceInfos(wsdlURL);
        } catch (Exception e) {
            throw new ServiceException("Can't read the WSDL at " + wsdlURL, e);
        }
        for (int i = 0; i < services.length; i++) {
            if (!services[i].getServiceQName().equals(serviceName))
                continue;
            SOAPPortInfo[] ports = services[i].getPortInfos();
            for (int j = 0; j < ports.length; j++) {
                // A given name matches only in the service's own namespace: for service {urn:a}S
                // and port P, {urn:a}P matches and {urn:b}P never does. Without a name, the first
                // port in WSDL order that fits wins.
                if (portName == null ? fits(ports[j], serviceEndpointInterface)
                        : portName.equals(new QName(serviceName.getNamespaceURI(), ports[j].getPortName())))
                    return (Remote)WebServiceLookupImpl.stub(wsdlURL, ports[j], serviceEndpointInterface);
            }
            // Only the first service with the wanted QName is searched; when none of its ports
            // match, the lookup ends here.
            throw new ServiceException("The service " + serviceName + " has no port "
                + (portName == null ? "for " + serviceEndpointInterface : portName.toString()));
        }
        throw new ServiceException("The WSDL at " + wsdlURL + " has no service " + serviceName);
    }

    /**
     * Passes a null port name, so the port is chosen by fit.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        return getPort(null, serviceEndpointInterface);
    }

    /** Whether the port has an operation for each method of the interface (asynchronous ones aside). */
    private static boolean fits(SOAPPortInfo port, Class serviceEndpointInterface) {
        Method[] methods = serviceEndpointInterface.getMethods();
        try {
            for (int i = 0; i < methods.length; i++) {
                // Methods returning an AsyncReceipt need no operation of their own, so an
                // interface with no other methods fits every port.
                if (!AsyncReceipt.class.isAssignableFrom(methods[i].getReturnType())
                        && port.getMethodInfo(null, methods[i].getName(), methods[i]) == null)
                    return false;
            }
            return true;
        } catch (Exception e) {
            // A failed lookup counts as a missing operation, so that port is skipped and getPort
            // goes on to the next one.
            return false;
        }
    }

    public Call[] getCalls(QName portName) throws ServiceException {
        throw new ServiceException("Dynamic calls aren't supported");
    }

    public Call createCall(QName portName) throws ServiceException {
        throw new ServiceException("Dynamic calls aren't supported");
    }

    public Call createCall(QName portName, QName operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls aren't supported");
    }

    public Call createCall(QName portName, String operationName) throws ServiceException {
        throw new ServiceException("Dynamic calls aren't supported");
    }

    public Call createCall() throws ServiceException {
        throw new ServiceException("Dynamic calls aren't supported");
    }

    public QName getServiceName() {
        return serviceName;
    }

    public Iterator getPorts() throws ServiceException {
        throw new ServiceException("The ports of a service aren't listed");
    }

    public URL getWSDLDocumentLocation() {
        return wsdlDocumentLocation;
    }

    public TypeMappingRegistry getTypeMappingRegistry() {
        throw new UnsupportedOperationException();
    }

    public HandlerRegistry getHandlerRegistry() {
        throw new UnsupportedOperationException();
    }
}
