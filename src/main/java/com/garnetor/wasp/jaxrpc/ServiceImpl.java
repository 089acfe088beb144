package com.garnetor.wasp.jaxrpc;

import java.net.URL;
import java.rmi.Remote;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.encoding.TypeMappingRegistry;
import javax.xml.rpc.handler.HandlerRegistry;

import org.garnetor.wasp.Context;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;

/**
 * A service of a WSDL document. A port is the client runtime's stub (WebServiceLookup) of the
 * WSDL for the service endpoint interface. Dynamic calls (Call), handlers and type mappings
 * aren't available.
 */
public class ServiceImpl implements Service {

    protected URL wsdlDocumentLocation;
    protected QName serviceName;

    public ServiceImpl(URL wsdlDocumentLocation, QName serviceName) {
        this.wsdlDocumentLocation = wsdlDocumentLocation;
        this.serviceName = serviceName;
    }

    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        return getPort(serviceEndpointInterface);
    }

    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        if (wsdlDocumentLocation == null)
            throw new ServiceException("The service " + serviceName + " has no WSDL document");
        WebServiceLookup lookup = (WebServiceLookup)Context.getInstance("org.garnetor.webservice.client.WebServiceLookup");
        try {
            return (Remote)lookup.lookup(wsdlDocumentLocation.toExternalForm(), serviceEndpointInterface);
        } catch (WebServiceLookupException e) {
            throw new ServiceException(e);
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
