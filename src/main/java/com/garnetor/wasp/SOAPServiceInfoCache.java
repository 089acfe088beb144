/*
 * Keeps, for each WSDL endpoint, the array of service infos built from its definition, held
 * through a SoftReference so the garbage collector may reclaim it under memory pressure.
 * getServiceInfos looks in the map under a lock on it, loads and converts the definition outside
 * that lock, then locks again and stores the result unless another thread stored a live array
 * first. getServices, getBindings and getPortTypes each turn one flattened WSDL map into an array
 * with one info per entry. removeServiceInfos forgets an endpoint so the next lookup reloads it.
 */
package com.garnetor.wasp;

import com.garnetor.wsdl.util.WSDLUtil;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.PortType;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.factory.WSDLFactory;

import org.garnetor.wasp.Context;
import org.garnetor.wasp.wsdl.SOAPPortInfo;
import org.garnetor.wasp.wsdl.SOAPServiceInfo;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.garnetor.xml.schema.SchemaException;
import org.xml.sax.SAXException;

public class SOAPServiceInfoCache {

    /**
     * Keys are endpoint strings and values are SoftReferences to SOAPServiceInfo arrays; every
     * access in this class locks on this map.
     */
    static Map serviceInfoMap = new HashMap();
    static WSDLRepository wsdlRepo =
        (WSDLRepository) Context.getInstance(
            "org.garnetor.wasp.wsdl.WSDLRepository");
    static Map preprocessedWsdls;

    private static WSDLFactory factory;

    static {
        try {
            factory = WSDLFactory.newInstance();
        } catch (Exception e) {
            // Throwing an Error here makes the class fail to initialize, so every later use of it
            // fails as well.
            throw new Error("Could not instantiate WSDL Factory");
        }
    }

    public static SOAPServiceInfo[] getServiceInfos(String wsdlEndpoint)
        throws Exception {

        // Loads with null transport properties, sharing the same cache entry as the two-argument
        // form.
        return getServiceInfos(wsdlEndpoint, null);
    }

    public static synchronized void removeServiceInfos(String wsdlEndpoint) {

        synchronized (serviceInfoMap) {
            if (serviceInfoMap != null) {
                serviceInfoMap.remove(wsdlEndpoint);
            }
            if (preprocessedWsdls != null) {
                // preprocessedWsdls is cleared as well when it is set, under the same map lock.
                preprocessedWsdls.remove(wsdlEndpoint);
            }
        }
    }

    public static SOAPServiceInfo[] getServiceInfos(
        String wsdlEndpoint,
        Properties transportProps)
        throws Exception {
        try {
            SOAPServiceInfo[] ret = null;
            synchronized (serviceInfoMap) {
                SoftReference ref =
                    (SoftReference) serviceInfoMap.get(wsdlEndpoint);
                if (ref != null) {
                    // A cleared SoftReference yields null, which falls through to a fresh load
                    // just like a missing key.
                    ret = (SOAPServiceInfo[]) ref.get();
                }
            }
            if (ret != null)
                return ret;

            // Loading and converting happen outside the lock, so a slow fetch does not block other
            // endpoints; two threads may both load the same endpoint.
            Definition definition =
                wsdlRepo.getDefinition(wsdlEndpoint, false, transportProps);

            ret = getServices(definition);

            synchronized (serviceInfoMap) {
                SoftReference ref =
                    (SoftReference) serviceInfoMap.get(wsdlEndpoint);
                // Checks again: if another thread stored a live array while this one was loading,
                // that array is returned and this thread's result is dropped.
                if (ref != null) {
                    SOAPServiceInfo[] ret2 =
                        (SOAPServiceInfo[]) ref.get();
                    if (ret2 != null)
                        return ret2;
                }
                ref = new SoftReference(ret);
                serviceInfoMap.put(wsdlEndpoint, ref);
                return ret;
            }
        } catch (org.xml.sax.SAXException e) {
            // SAX parse failures surface to callers as a WSDLException.
            throw new WSDLException("OTHER_ERROR", "SAXException", e);
        }
    }    

    public static SOAPServiceInfo[] getServices(Definition definition)
        throws SchemaException {

        Map services = WSDLUtil.flatGetServices(definition);
        int count = services.size();
        SOAPServiceInfo[] ret = new SOAPServiceInfo[count];
        // count is reused as the fill index; with 3 services the loop writes slots 0, 1 and 2.
        count = 0;
        {
            for (Iterator i = services.values().iterator(); i.hasNext();) {
                Service service = (Service) i.next();
                ret[count++] = new WSDLServiceInfo(definition, service);
            }
        }
        return ret;
    }

    public static SOAPPortInfo[] getBindings(Definition definition)
        throws SchemaException {

        Map bindings = WSDLUtil.flatGetBindings(definition);
        int count = bindings.size();
        SOAPPortInfo[] ret = new SOAPPortInfo[count];
        count = 0;
        {
            for (Iterator i = bindings.values().iterator(); i.hasNext();) {
                Binding binding = (Binding) i.next();
                // Each info gets only the definition, the binding and the binding's port type; the
                // other arguments stay null.
                ret[count++] =
                    new WSDLPortInfo(
                        null,
                        definition,
                        null,
                        null,
                        binding,
                        binding.getPortType());
            }
        }
        return ret;
    }

    public static SOAPPortInfo[] getPortTypes(Definition definition)
        throws SchemaException {

        Map portTypes = WSDLUtil.flatGetPortTypes(definition);
        int count = portTypes.size();
        SOAPPortInfo[] ret = new SOAPPortInfo[count];
        count = 0;
        {
            for (Iterator i = portTypes.values().iterator(); i.hasNext();) {
                PortType portType = (PortType) i.next();
                // Only the definition and the port type are set, since no binding or service is
                // involved.
                ret[count++] =
                    new WSDLPortInfo(
                        null,
                        definition,
                        null,
                        null,
                        null,
                        portType);
            }
        }
        return ret;
    }
}
