/*
 * Reads WSDL documents for the runtime and keeps, per URL, the definition read last, so lookups by
 * service, port type or port search everything read so far. load registers the repository and sets
 * the WSDL factory property when absent; every getDefinition overload ends in the three-argument
 * form, which parses and caches; the find methods only scan that cache and never read documents.
 * Every access to the map is synchronized on the map itself.
 */
package com.garnetor.wasp.wsdl;

import com.garnetor.wasp.InitialReferencesRegistrar;
import com.garnetor.wsdl.factory.WSDLFactoryImpl;
import com.garnetor.wsdl.util.WSDLUtil;
import com.garnetor.wsdl.xml.WSDLReaderImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.xml.namespace.QName;

import org.garnetor.config.Configurable;
import org.garnetor.wasp.Module;
import org.garnetor.wasp.wsdl.WSDLRepository;
import org.xml.sax.SAXException;

/**
 * The runtime's WSDL repository, registered in Context as "org.garnetor.wasp.wsdl.WSDLRepository".
 * Each getDefinition reads the document again; the last definition read from each URL is kept
 * for the find methods.
 */
public class WSDLRepositoryImpl implements WSDLRepository, Module {

    /** WSDL URL -> the Definition last read from it. */
    private Map definitions = new HashMap();

    public void load(Configurable config) {
        // The registered name is the same string callers use to find this repository.
        InitialReferencesRegistrar.addInitialReference("org.garnetor.wasp.wsdl.WSDLRepository", this);
        // javax.wsdl.factory.WSDLFactory.newInstance() reads the factory class from this property
        if (System.getProperty("javax.wsdl.factory.WSDLFactory") == null)
            System.setProperty("javax.wsdl.factory.WSDLFactory", WSDLFactoryImpl.class.getName());
    }

    public void init() {
    }

    public void destroy() {
        // Only empties the cache; the repository stays registered, and later reads fill it again.
        synchronized (definitions) {
            definitions.clear();
        }
    }

    public Definition getDefinition(String wsdlUrl) throws MalformedURLException, IOException, SAXException,
            WSDLException {
        // Defaults are validation on and no properties, which the three-argument form ignores
        // anyway.
        return getDefinition(wsdlUrl, true, null);
    }

    public Definition getDefinition(String wsdlUrl, boolean enableValidation) throws MalformedURLException,
            IOException, SAXException, WSDLException {
        return getDefinition(wsdlUrl, enableValidation, null);
    }

    public Definition getDefinition(String wsdlUrl, Properties properties) throws MalformedURLException,
            IOException, SAXException, WSDLException {
        return getDefinition(wsdlUrl, true, properties);
    }

    /**
     * Reads the WSDL at wsdlUrl; enableValidation turns the reader's WSDL syntax check on or off.
     * The reader fetches documents with the transports' default settings, so properties are not
     * used.
     */
    public Definition getDefinition(String wsdlUrl, boolean enableValidation, Properties properties)
            throws MalformedURLException, IOException, SAXException, WSDLException {
        WSDLReaderImpl reader = new WSDLReaderImpl();
        reader.setFeature(WSDLReaderImpl.FEATURE_WSDL_SYNTAX_CHECKING, enableValidation);
        // Parsing runs outside the lock, so a slow document does not hold up lookups; two reads of
        // one URL both parse, and the later put wins.
        Definition def = reader.readWSDL(null, wsdlUrl);
        synchronized (definitions) {
            // Keyed by the URL string exactly as given, so two spellings of one address are cached
            // as two entries.
            definitions.put(wsdlUrl, def);
        }
        return def;
    }

    public ServiceInfo findService(QName serviceQName) {
        synchronized (definitions) {
            for (Iterator i = definitions.values().iterator(); i.hasNext();) {
                Definition def = (Definition) i.next();
                // Services come from WSDLUtil.flatGetServices of each cached definition; HashMap
                // order is not fixed, so when two documents define the same service QName either
                // may be returned.
                Service service = (Service) WSDLUtil.flatGetServices(def).get(serviceQName);
                if (service != null)
                    return new ServiceInfo(def, service);
            }
        }
        // null when no cached definition has the service, which is always the case before any
        // getDefinition call.
        return null;
    }

    public PortInfo[] findPortByPortType(QName portType) {
        List found = new ArrayList();
        synchronized (definitions) {
            for (Iterator i = definitions.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Iterator services = WSDLUtil.flatGetServices((Definition) entry.getValue()).values().iterator();
                while (services.hasNext()) {
                    Service service = (Service) services.next();
                    for (Iterator ports = service.getPorts().values().iterator(); ports.hasNext();) {
                        Port port = (Port) ports.next();
                        // A port whose binding, or whose binding's port type, is missing is
                        // skipped rather than failing the search.
                        if (port.getBinding() != null && port.getBinding().getPortType() != null
                                && portType.equals(port.getBinding().getPortType().getQName()))
                            found.add(new PortInfo(port.getName(), service.getQName(), (String) entry.getKey()));
                    }
                }
            }
        }
        // An empty array, not null, when nothing matches.
        return (PortInfo[]) found.toArray(new PortInfo[found.size()]);
    }

    public String findWSDLUrlByPort(String portName, QName serviceQName) {
        synchronized (definitions) {
            for (Iterator i = definitions.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Service service = (Service) WSDLUtil.flatGetServices((Definition) entry.getValue()).get(serviceQName);
                // The service and a port of that name must both be in one definition; the answer
                // is that definition's URL, the cache key.
                if (service != null && service.getPort(portName) != null)
                    return (String) entry.getKey();
            }
        }
        return null;
    }
}
