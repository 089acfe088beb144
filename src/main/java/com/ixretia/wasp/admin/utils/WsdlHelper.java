package com.ixretia.wasp.admin.utils;

import com.garnetor.wsdl.util.WSDLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.xml.namespace.QName;

/**
 * Reads the operations that a WSDL document offers.
 */
public class WsdlHelper {

    /**
     * The operations of the bindings whose ports have the given address (the full URL or its
     * path), or of all bindings when the address is null, each named by its binding's namespace
     * and its own name. A document that cannot be read gives an empty array, never null.
     */
    public static QName[] getWsdlOperations(String serviceAddress, String wsdlLocation) {
        List result = new ArrayList();
        try {
            if (wsdlLocation.indexOf(':') < 2 && new File(wsdlLocation).exists())
                wsdlLocation = new File(wsdlLocation).toURI().toString();
            Definition def = WSDLUtil.readWSDL((String) null, wsdlLocation);
            List bindings = new ArrayList();
            if (serviceAddress == null) {
                bindings.addAll(WSDLUtil.flatGetBindings(def).values());
            } else {
                for (Iterator s = WSDLUtil.flatGetServices(def).values().iterator(); s.hasNext();) {
                    for (Iterator p = ((Service) s.next()).getPorts().values().iterator(); p.hasNext();) {
                        Port port = (Port) p.next();
                        String address = WSDLUtil.getSOAPAddressLocationURI(port);
                        if (address != null && (address.equals(serviceAddress) || address.endsWith(serviceAddress))
                                && port.getBinding() != null && !bindings.contains(port.getBinding()))
                            bindings.add(port.getBinding());
                    }
                }
            }
            for (Iterator b = bindings.iterator(); b.hasNext();) {
                Binding binding = (Binding) b.next();
                for (Iterator o = binding.getBindingOperations().iterator(); o.hasNext();) {
                    QName op = new QName(binding.getQName().getNamespaceURI(), ((BindingOperation) o.next()).getName());
                    if (!result.contains(op))
                        result.add(op);
                }
            }
        } catch (Exception e) {
        }
        return (QName[]) result.toArray(new QName[0]);
    }
}
