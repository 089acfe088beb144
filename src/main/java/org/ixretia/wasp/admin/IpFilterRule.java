package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * A rule of an endpoint's IP filter: the callers whose address matches address under netmask are
 * allowed or refused.
 */
public class IpFilterRule implements Serializable {
    public String address;
    public String netmask;
    public boolean allow;

    public IpFilterRule() {}

    public IpFilterRule(String address, String netmask, boolean allow) {
        this.address = address;
        this.netmask = netmask;
        this.allow = allow;
    }
}
