/*
 * Transport part of a deployment descriptor that adds a schema string and a preload flag to what
 * DeploymentPartNICImpl provides; the constructors only forward the descriptor and optional
 * parent.
 */
package com.ixretia.wasp.dd;

import org.ixretia.wasp.dd.DeploymentDescriptor;
import org.ixretia.wasp.dd.DeploymentPart;
import org.ixretia.wasp.dd.Transport;

public class TransportImpl extends DeploymentPartNICImpl implements Transport {
    private String schema;
    /**
     * Defaults to true, so a transport preloads unless told otherwise.
     */
    private boolean preload = true;

    public TransportImpl(DeploymentDescriptor dd) {
        super(dd);
    }

    public TransportImpl(DeploymentDescriptor dd, DeploymentPart parent) {
        super(dd, parent);
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public boolean isPreload() {
        return preload;
    }

    public void setPreload(boolean preload) {
        this.preload = preload;
    }
}
