package com.ixretia.wasp.dd.xml;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import com.ixretia.wasp.dd.DeploymentDescriptorImpl;

import org.ixretia.wasp.dd.DeploymentDescriptor;

/**
 * The namespace aliases used while a descriptor is written. An alias is taken, in this order, from
 * an earlier call, from the declarations the descriptor was read with, or generated as "ns" and
 * the descriptor's next index.
 */
public class UnparsingNamespaces {

    private HashMap aliases = new LinkedHashMap();

    public UnparsingNamespaces() {
    }

    public void putAlias(String uri, String alias) {
        aliases.put(uri, alias);
    }

    public String findNamespaceAlias(String uri, DeploymentDescriptor dd) {
        String alias = (String) aliases.get(uri);
        if (alias != null) return alias;
        if (dd instanceof DeploymentDescriptorImpl) {
            DeploymentDescriptorImpl ddi = (DeploymentDescriptorImpl) dd;
            alias = (String) ddi.getNamespaces().get(uri);
            if (alias == null || XMLUtils.VALUE_XMLNS.equals(alias) || aliases.containsValue(alias)) {
                do {
                    ddi.setLastGeneratedXmlnsIndex(ddi.getLastGeneratedXmlnsIndex() + 1);
                    alias = "ns" + ddi.getLastGeneratedXmlnsIndex();
                } while (aliases.containsValue(alias));
            }
        } else {
            int index = aliases.size();
            do {
                alias = "ns" + index++;
            } while (aliases.containsValue(alias));
        }
        aliases.put(uri, alias);
        return alias;
    }

    /**
     * The namespace URIs registered so far.
     */
    public Iterator getURIs() {
        return aliases.keySet().iterator();
    }
}
