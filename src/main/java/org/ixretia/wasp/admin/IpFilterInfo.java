package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * The IP filter of an endpoint: its rules in order, and whether a caller that no rule matches is
 * allowed.
 */
public class IpFilterInfo implements Serializable {
    public boolean allowedByDefault;
    public IpFilterRule[] rules;

    public IpFilterInfo() {}

    public IpFilterInfo(boolean allowedByDefault, IpFilterRule[] rules) {
        this.allowedByDefault = allowedByDefault;
        this.rules = rules;
    }
}
