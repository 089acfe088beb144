package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * The data an endpoint has received and sent since its record was started or reset.
 */
public class ServiceEndpointThroughputLog implements Serializable {
    public String path;
    public long since;
    public int requests;
    public long bytesIn;
    public long bytesOut;

    public ServiceEndpointThroughputLog() {}

    public ServiceEndpointThroughputLog(String path) {
        this.path = path;
        this.since = System.currentTimeMillis();
    }
}
