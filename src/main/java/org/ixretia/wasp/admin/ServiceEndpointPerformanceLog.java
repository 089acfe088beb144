package org.ixretia.wasp.admin;

import java.io.Serializable;

/**
 * How long an endpoint took for its requests since its record was started or reset, in
 * milliseconds.
 */
public class ServiceEndpointPerformanceLog implements Serializable {
    public String path;
    public long since;
    public int requests;
    public long minTime;
    public long maxTime;
    public long totalTime;

    public ServiceEndpointPerformanceLog() {}

    public ServiceEndpointPerformanceLog(String path) {
        this.path = path;
        this.since = System.currentTimeMillis();
    }
}
