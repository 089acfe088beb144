package com.ixretia.wasp.admin.interceptor;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.WeakHashMap;

import org.garnetor.config.Configurable;
import org.garnetor.transport.Connection;
import org.garnetor.wasp.interceptor.InterceptorChain;
import org.garnetor.wasp.interceptor.TransportInterceptor;
import org.ixretia.wasp.admin.ServiceEndpointPerformanceLog;

/**
 * Times the requests of the endpoints that have a record, from their way in to their way out.
 * One instance serves all endpoints; the records are kept per binding URI path.
 */
public class PerformanceInterceptor implements TransportInterceptor {

    private static Hashtable records = new Hashtable();

    /**
     * The time each connection passed on its way in.
     */
    private final Map started = Collections.synchronizedMap(new WeakHashMap());

    public void load(Configurable config) {
    }

    public void destroy() {
    }

    public void intercept(Connection connection, InterceptorChain chain, int position) {
        Long start = (Long) started.remove(connection);
        ServiceEndpointPerformanceLog record = getRecord(connection.getURI().getPath());
        if (record == null)
            return;
        if (start == null) {
            started.put(connection, new Long(System.currentTimeMillis()));
            return;
        }
        long time = System.currentTimeMillis() - start.longValue();
        synchronized (record) {
            if (record.requests == 0 || time < record.minTime)
                record.minTime = time;
            if (time > record.maxTime)
                record.maxTime = time;
            record.totalTime += time;
            record.requests++;
        }
    }

    /**
     * The record of the path, or null when none was started.
     */
    public static ServiceEndpointPerformanceLog getRecord(String path) {
        return (ServiceEndpointPerformanceLog) records.get(path);
    }

    /**
     * Starts a record for the path; an existing one is kept.
     */
    public static void addRecord(String path) {
        synchronized (records) {
            if (!records.containsKey(path))
                records.put(path, new ServiceEndpointPerformanceLog(path));
        }
    }

    public static void removeRecord(String path) {
        records.remove(path);
    }

    /**
     * Sets the times of the path's record back to zero.
     */
    public static void resetRecord(String path) {
        ServiceEndpointPerformanceLog record = getRecord(path);
        if (record != null) {
            synchronized (record) {
                record.since = System.currentTimeMillis();
                record.requests = 0;
                record.minTime = 0;
                record.maxTime = 0;
                record.totalTime = 0;
            }
        }
    }
}
