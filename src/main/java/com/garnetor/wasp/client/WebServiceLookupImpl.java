package com.garnetor.wasp.client;

import com.garnetor.wasp.SOAPServiceInfoCache;

import java.lang.reflect.Proxy;

import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.webservice.client.WebServiceLookup;
import org.garnetor.webservice.client.WebServiceLookupException;

/**
 * Makes stubs: a dynamic proxy of the interface over a StubProxyHandler that calls the port of
 * the WSDL. The URL is that of the WSDL, or of the endpoint, whose WSDL the server serves at
 * &lt;endpoint&gt;/wsdl; of several ports, the one at the endpoint URL is taken, else the first.
 */
public class WebServiceLookupImpl implements WebServiceLookup {

    public Object lookup(String url, Class iface) throws WebServiceLookupException {
        if (url == null || iface == null) {
            throw new WebServiceLookupException("The URL and the interface of a stub are required");
        }
        SOAPServiceInfo[] services;
        String wsdlURL = url;
        try {
            services = SOAPServiceInfoCache.getServiceInfos(wsdlURL);
        } catch (Exception e) {
            try {
                wsdlURL = url + "/wsdl";
                services = SOAPServiceInfoCache.getServiceInfos(wsdlURL);
            } catch (Exception e2) {
                WebServiceLookupException lookupException = new WebServiceLookupException("Can't read a WSDL at " + url + " (" + e
                        + ") nor at " + wsdlURL + " (" + e2 + ")");
                lookupException.initCause(e2);
                throw lookupException;
            }
        }
        SOAPPortInfo port = null;
        for (int i = 0; i < services.length; i++) {
            SOAPPortInfo[] ports = services[i].getPortInfos();
            for (int j = 0; j < ports.length; j++) {
                if (port == null || url.equals(ports[j].getEndpointURI())) {
                    port = ports[j];
                }
            }
        }
        if (port == null) {
            throw new WebServiceLookupException("The WSDL of " + url + " has no SOAP port");
        }
        return stub(wsdlURL, port, iface);
    }

    /**
     * The stub of the port of the WSDL at the URL for the interface.
     */
    public static Object stub(String wsdlURL, SOAPPortInfo port, Class iface) {
        StubProxyHandler handler = new StubProxyHandler(wsdlURL, port);
        Object stub = Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, handler);
        handler.setStub(stub);
        return stub;
    }
}
