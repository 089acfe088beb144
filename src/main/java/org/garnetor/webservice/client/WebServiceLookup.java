package org.garnetor.webservice.client;

/**
 * Finds a web service by the URL of its WSDL or endpoint and gives a stub of it that implements
 * the interface.
 */
public interface WebServiceLookup {

    Object lookup(String url, Class iface) throws WebServiceLookupException;
}
