package com.garnetor.wasp.jaxrpc;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

/**
 * The factory that javax.xml.rpc.ServiceFactory.newInstance() creates: its services hand out
 * ports through the client runtime (ServiceImpl).
 */
public class ServiceFactoryImpl extends ServiceFactory {

    public Service createService(URL wsdlDocumentLocation, QName serviceName) throws ServiceException {
        return new ServiceImpl(wsdlDocumentLocation, serviceName);
    }

    /**
     * A service without WSDL: it hands out no ports.
     */
    public Service createService(QName serviceName) throws ServiceException {
        return new ServiceImpl(null, serviceName);
    }
}
